/*
 * Runs the login screen: it authenticates the typed credentials against a server session, then
 * chains follow-up steps that each hand the same session to the next. The chain is multi-factor
 * setup or code entry when the server asks for it, then acceptance of outdated legal documents,
 * then a forced password change if required, then institution selection, and finally switching the
 * main pane to the dashboard. Server work goes through ServerCall, and UI changes are posted back
 * with Platform.runLater. The login button is re-enabled on the authentication-error,
 * no-institution, institution-error and success paths.
 */
package com.bramelia.apps.mm.dashboard;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.ServerCall;
import com.bramelia.apps.mm.ViewBase;
import com.bramelia.apps.mm.controls.MedicalDialogPane;
import com.bramelia.apps.mm.datasource.ServerDestination;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.apps.mm.dialogs.ChangePasswordDialog;
import com.bramelia.apps.mm.dialogs.ChooseInstitutionDialog;
import com.bramelia.apps.mm.dialogs.InitializeSecurityDialog;
import com.bramelia.apps.mm.dialogs.LegalReviewDialog;
import com.bramelia.comps.data.enums.LegalReadings;
import com.bramelia.comps.data.enums.MfaStatus;
import com.bramelia.comps.data.json.JsonInstitution;
import com.bramelia.comps.data.json.JsonRealUser;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

public class LoginView extends ViewBase {
	private TextField usernameField = new TextField();
	private PasswordField passwordField = new PasswordField();
	private Button button = new Button(MedicalApp.i18n.translate("LOGIN"));
	private ImageView logoImageView = new ImageView();
	private Label errorLabel = new Label();
	/**
	 * Set in enter to the first available institution or to the chooser dialog's pick, and read by
	 * showSelectedInstitution when it tells the server which institution to use.
	 */
	private JsonInstitution selectedInstitution;
	
	public LoginView(MainPane mainPane) {
		super(mainPane);
		getStyleClass().add("login-view");

		// Enter in the username field only moves focus, while Enter in the password field submits,
		// the same as clicking the button.
		usernameField.setOnAction(evt -> passwordField.requestFocus());
		passwordField.setOnAction(evt -> login());
			
		// The label takes space and shows only while it has text, and any edit to either field
		// clears it, so a server message goes away once the user starts correcting input.
		errorLabel.visibleProperty().bind(errorLabel.textProperty().isNotEmpty());
		errorLabel.managedProperty().bind(errorLabel.textProperty().isNotEmpty());
		usernameField.textProperty().addListener(it -> errorLabel.setText(""));
		passwordField.textProperty().addListener(it -> errorLabel.setText(""));
		
		// Stylistic
		usernameField.setPromptText(MedicalApp.i18n.translate("Username"));
		passwordField.setPromptText(MedicalApp.i18n.translate("Password"));
		
		logoImageView.getStyleClass().add("title");
		VBox.setMargin(logoImageView, new Insets(20));
		
		errorLabel.getStyleClass().add("error");
		
		button.setMaxWidth(Double.MAX_VALUE);
		button.getStyleClass().add("blue");

		errorLabel.setMaxWidth(Double.MAX_VALUE);
		setAlignment(Pos.CENTER);
		
		VBox vbox = new VBox(logoImageView, usernameField, passwordField, errorLabel, button);
		vbox.setAlignment(Pos.TOP_CENTER);
		vbox.getStyleClass().add("vbox");
		getChildren().add(vbox);
		
		button.setOnAction(evt -> login());
	}
	
	public void setSelectedInstitution(JsonInstitution selectedInstitution) {
		this.selectedInstitution = selectedInstitution;
	}
	
	public JsonInstitution getSelectedInstitution() {
		return selectedInstitution;
	}
	
	/**
	 * Clearing the fields also clears the error label through the text listeners.
	 */
	public void clearCredentials() {
		usernameField.clear();
		passwordField.clear();
	}
	
	/**
	 * The button stays disabled until authentication fails, no institution is found or one is
	 * selected. If both the "localhost" and "developer" system properties are set, "localhost"
	 * wins because it is checked last.
	 */
	private void login() {
		// Go ahead and try to authenticate
		button.setDisable(true);
		// Each attempt builds a new session from the system-property destination, with RealServer
		// as the fallback, so nothing from a failed attempt carries into the next one.
		ServerSession serverSession = new ServerSession(ServerDestination.fromSystemProperties(ServerDestination.RealServer));
		MainPane mainPane = getMainPane();
		mainPane.setBusy(true);
		ServerCall.call(() -> {
			// A null result means success; otherwise the result is a message key that is
			// translated for the error label.
			String problem = serverSession.authenticate(usernameField.getText(), passwordField.getText());
				if (problem == null) {
					Platform.runLater(() -> getMainPane().setBusy(false));

					MfaStatus mfaStatus = serverSession.getMfaStatus();
					// Both MFA cases show the same dialog, but only NeedToInitialize asks the
					// server for a QR code URL, so for CodeNeeded the dialog receives null.
					switch (mfaStatus) {
					case NeedToInitialize:
					case CodeNeeded:
						String urlToQrCode = null;
						if (mfaStatus.equals(MfaStatus.NeedToInitialize)) {
							urlToQrCode = serverSession.initializeMfa().urlToQrCode;
						}
						InitializeSecurityDialog securityDialog = new InitializeSecurityDialog(mainPane, urlToQrCode);
						// The code goes to the server in a separate call; a blank error hides the
						// dialog and continues to the legal step, while any other result shows the
						// error and keeps the dialog open for another try.
						securityDialog.setOnContinue(code -> {
							ServerCall.call(() -> {
								String errorMessage = serverSession.setMfaCode(code);
								Platform.runLater(() -> {
									if (StringUtils.isNotBlank(errorMessage))
										mainPane.showError(errorMessage);
									else {
										mainPane.getDialogPane().hideDialog();
										checkLegalDocumentsAndThenPasswordAge(serverSession);
									}
								});
							});
						});
						Platform.runLater(() -> {
							// Not cancellable, so the MFA dialog cannot be dismissed without a
							// code the server accepts.
							MedicalDialogPane.Dialog<Object> dialog = mainPane.showDialog(securityDialog);
			        		dialog.setCancellable(false);
						});
						break;
					case NotUsed:
					case ReadyAndSet:
						// It may show dialogs, so it runs on the FX thread, as on the MFA path.
						Platform.runLater(() -> checkLegalDocumentsAndThenPasswordAge(serverSession));
						break;
					default:
						break;
					}
				} else {
					Platform.runLater(() -> {
						mainPane.setBusy(false);
						// Just show the error message
						errorLabel.setText(MedicalApp.i18n.translate(problem));
						button.setDisable(false);
					});
				}
		});
	}
	
	/**
	 * If no change is needed, this goes straight to enter. Otherwise it shows a non-cancellable
	 * dialog that sends the trimmed old password (field 0) and new password (field 1); a non-null
	 * error keeps the dialog open, and only success moves on.
	 */
	private void checkPasswordAgeAndThenEnter(ServerSession serverSession) {
		if (!serverSession.needsToChangePassword()) {
			enter(serverSession);
		} else {
			ChangePasswordDialog dlg = new ChangePasswordDialog(MedicalApp.i18n.translate("Change_Password"), getMainPane(), MedicalApp.i18n.translate("Old_password"), MedicalApp.i18n.translate("New_password"), MedicalApp.i18n.translate("New_password_again"));
			getMainPane().showDialog(dlg).setCancellable(false);
			dlg.setOnDone(() -> {
				String error = serverSession.changePassword(dlg.textFields[0].getText().trim(), dlg.textFields[1].getText().trim());
				if (error != null) {
					getMainPane().showError(error);
				} else {
					getMainPane().getDialogPane().hideDialog();
					enter(serverSession);
				}
			});
		}
		
	}
	
	/**
	 * The review dialog appears unless both documents are UpToDate. On done, each flag tells the
	 * server which document was outdated, for example an outdated privacy policy with current
	 * terms gives updateLegalReadings(true, false).
	 */
	private void checkLegalDocumentsAndThenPasswordAge(ServerSession serverSession) {
		if (serverSession.getTermsOfServiceStatus() == LegalReadings.UpToDate && serverSession.getPrivacyPolicyStatus() == LegalReadings.UpToDate) {
			// Here, we check if they need to change their password
			checkPasswordAgeAndThenEnter(serverSession);
		} else {
			// Here, someone must agree to the Terms of Service and Privacy Policy
			LegalReviewDialog dlg = new LegalReviewDialog(MedicalApp.i18n.translate("Legal_Documents"), getMainPane(), serverSession.getPrivacyPolicyStatus(), serverSession.getTermsOfServiceStatus());
			getMainPane().showDialog(dlg).setCancellable(false);
			dlg.setOnDone(() -> {
				serverSession.updateLegalReadings(serverSession.getPrivacyPolicyStatus() != LegalReadings.UpToDate, serverSession.getTermsOfServiceStatus() != LegalReadings.UpToDate);
				getMainPane().getDialogPane().hideDialog();
				// Here, we check if they need to change their password
				checkPasswordAgeAndThenEnter(serverSession);
			});
		}
	}
	
	private void enter(ServerSession serverSession) {
		MainPane mainPane = getMainPane();
		JsonInstitution[] availableInstitutions = serverSession.getAvailableInstitutions();
		Platform.runLater(() -> {
			// With zero institutions an error is shown and the button re-enabled; with one it is
			// applied directly; with more, the first is pre-selected until the chooser's choice
			// replaces it.
			if(availableInstitutions.length > 0) {
				// Select first one
				setSelectedInstitution(availableInstitutions[0]);
				
				if(availableInstitutions.length > 1) {
					// Here dialog to select institution
					ChooseInstitutionDialog chooserDialog = new ChooseInstitutionDialog(mainPane);
					chooserDialog.getInstitutions().setAll(availableInstitutions);
					chooserDialog.setOnDone(() -> {
						// Apply selection
						setSelectedInstitution(chooserDialog.getSelectedInstitution());
						
						// Apply the selection. This will talk to server.
						showSelectedInstitution(serverSession);
					});
					// Busy is cleared so the chooser dialog can be used.
					mainPane.setBusy(false);
					@SuppressWarnings("unchecked")
					MedicalDialogPane.Dialog<Object> dialog = mainPane.showDialog(chooserDialog);
					dialog.setCancellable(false);
				} else {
					// Do the same thing here as from dialog, but already selected
					// Just apply the selection. This will talk to server.
					showSelectedInstitution(serverSession);
				}
			} else {
				mainPane.showError("No institutions found for user.");
				button.setDisable(false);
			}
		});
	}
	
	/**
	 * Busy is set for the server call and cleared in the finally block on both outcomes. A failure
	 * shows the error, re-enables the button and returns before the dashboard is shown. On success
	 * the current user is fetched, then the user, session and view are set on the FX thread.
	 */
	private void showSelectedInstitution(ServerSession serverSession) {
		MainPane mainPane = getMainPane();
		mainPane.setBusy(true);
		ServerCall.call(() -> {
			try {
				serverSession.selectInstitution(getSelectedInstitution());
			} catch(Exception e) {
				Platform.runLater(() -> {
					mainPane.showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_select_the_institution."), e);
					button.setDisable(false);
				});
				e.printStackTrace();
				return;
			} finally {
				Platform.runLater(() -> {
					mainPane.setBusy(false);
				});
			}

			// Here, we are in the dashboard
			// Let's update the UI to show the view
			JsonRealUser me = serverSession.getMe();
			
			Platform.runLater(() -> {
				mainPane.setUser(me);
				mainPane.setServerSession(serverSession);
				mainPane.setView(MainPane.View.DASHBOARD);
				button.setDisable(false);
			});
		});
	}
}
