/*
 * Lets the user pick chat recipients (athletes, trainers and groups), write a required message,
 * attach files and send it all as an XPS chat about one patient. setRecipients fills the receivers
 * list, which feeds a sorted list content-bound to the check combo box. When per-institution
 * preferences load, the recipients last notified for the patient and the group-chat choice are
 * restored, and done() stores them again. Each chosen file starts uploading at once on a worker
 * executor and is tracked in the uploading list, which the send step waits to empty before it
 * collects upload ids.
 */
package com.bramelia.apps.mm.dialogs.report;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.ServerCall;
import com.bramelia.apps.mm.controls.MedicalCheckComboBox;
import com.bramelia.apps.mm.datasource.DataUtils;
import com.bramelia.apps.mm.datasource.Preferences;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.apps.mm.dialogs.CustomButtonPane;
import com.bramelia.apps.mm.dialogs.DialogBase;
import com.bramelia.apps.mm.dialogs.PatientField;
import com.bramelia.apps.mm.dialogs.view.AttachmentsPane;
import com.bramelia.apps.mm.model.Attachment;
import com.bramelia.comps.MedicalConstants;
import com.bramelia.comps.data.XpsChatReceiver;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonXpsGroupForTrainerChat;
import com.bramelia.comps.data.json.JsonXpsTrainer;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.stage.FileChooser;

import org.controlsfx.control.IndexedCheckModel;

public class NotifyStaffDialog extends DialogBase {

	private TextArea noteTextArea;
	/**
	 * Its items mirror sortedList; its checked items are the recipients that done() sends to and
	 * stores.
	 */
	private MedicalCheckComboBox<XpsChatReceiver> receipientsBox;
	/**
	 * Shown only when the checked recipients are more than one trainer or athlete and no group;
	 * done() asks for a group chat only if it is then visible and selected.
	 */
	private CheckBox chkGroupChat;

	/**
	 * Only the first child of this pane is placed in the grid; its add-attachment action opens the
	 * file chooser.
	 */
	private CustomButtonPane buttonPane = new CustomButtonPane(true, false, false);
	/**
	 * Stays null if loading throws; every preference read and write in this class is then skipped.
	 */
	private Preferences preferences;

	protected AttachmentsPane attachmentsPane;

	public NotifyStaffDialog(MainPane mainPane, boolean standalone, boolean callCancelSkip) {
		super(mainPane);

		attachmentsPane = new AttachmentsPane(mainPane);

		chkGroupChat = new CheckBox(MedicalApp.i18n.translate("Send_as_Group_Chat"));
		chkGroupChat.setVisible(false);

		buttonPane.setOnAddAttachment(() -> onAddAttachment());
		try {
			preferences = Preferences.getInstanceForInstitution(MedicalConstants.PreferencesType.NotifiedTrainers, mainPane.getServerSession());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Without preferences the dialog still works, but it neither restores nor remembers
		// recipients or the group-chat choice.
		if (preferences != null) {
			// Each patient change reloads the stored group-chat flag from the key
			// groupChat.<patient id>.
			patientProperty().addListener((observable, oldValue, newValue) -> chkGroupChat.setSelected(preferences.existsTrueBoolean("groupChat." + getPatient().id)));
			// One random id per dialog instance, passed to DataUtils.callmeOnce on every receivers
			// change.
			long eventId = DataUtils.RAND.nextLong();
			// Re-check the recipients that were last notified for this patient
			receivers.addListener((observable, oldValue, newValue) -> {
				DataUtils.callmeOnce(eventId, 50, true, new Runnable() {
					@Override
					public void run() {
						// The stored value is the space-separated XPS ids written by done(): for
						// ids 12 and 34 it reads "12 34", splits into {"12","34"} and checks each
						// item whose id matches, leaving the others as they are.
						String lastSelected = preferences.get("notified." + getPatient().id);
						if (lastSelected != null) {
							HashSet<String> ids = new HashSet<>(Arrays.asList(lastSelected.split(" ")));
							IndexedCheckModel<XpsChatReceiver> cm = receipientsBox.getCheckModel();
							for (int i = 0; i < cm.getItemCount(); i++) {
								XpsChatReceiver t = cm.getItem(i);
								if (ids.contains(String.valueOf(t.getXpsId())))
									cm.check(i);
							}
						}

					}
				});
			});
		}

		setTitle(MedicalApp.i18n.translate("Notify"));
		getStyleClass().add("notify-staff-dialog");

		GridPane grid = getGridPane();
		ColumnConstraints columnConstraints = new ColumnConstraints();
		columnConstraints.setPercentWidth(100);
		columnConstraints.setFillWidth(true);
		getGridPane().getColumnConstraints().setAll(columnConstraints);

		grid.add(createGridPane(), 0, 0);

		// With callCancelSkip the same cancel action is labelled SKIP instead of CANCEL.
		Button cancelButton = new Button(callCancelSkip ? MedicalApp.i18n.translate("SKIP") : MedicalApp.i18n.translate("CANCEL"));
		cancelButton.setFocusTraversable(false);
		cancelButton.setMinWidth(Region.USE_PREF_SIZE);
		cancelButton.getStyleClass().add("gray");
		// Both buttons stay disabled until setOnCancel and setOnDone at the end of the constructor
		// give them actions.
		cancelButton.disableProperty().bind(onCancelProperty().isNull());
		cancelButton.setOnAction((evt) -> getOnCancel().run());
		Button doneButton = new Button(MedicalApp.i18n.translate("SEND"));
		doneButton.setFocusTraversable(false);
		doneButton.setMinWidth(Region.USE_PREF_SIZE);
		doneButton.getStyleClass().add("blue");
		doneButton.disableProperty().bind(onDoneProperty().isNull());
		doneButton.setOnAction((evt) -> {
			// Send runs done() only if every required field validates; otherwise one generic error
			// is shown.
			if (validator.validate())
				getOnDone().run();
			else
				mainPane.showError((MedicalApp.i18n.translate("Please_fill_out_all_required_fields.")));
		});

		getButtonPaneChildren().setAll(cancelButton, doneButton);

		// A standalone dialog shows which patient it concerns, kept in step through the bound
		// patient property.
		if (standalone) {
			PatientField patientField = new PatientField();
			patientField.patientProperty().bind(patientProperty());
			setExtraAtTop(patientField);
		}

		setOnCancel(() -> cancel());
		setOnDone(() -> done());
	}

	private final StringProperty message = new SimpleStringProperty(this, "message");

	public String getMessage() {
		return message.get();
	}

	public StringProperty messageProperty() {
		return message;
	}

	public void setMessage(String message) {
		this.message.set(message);
	}

	private final ObjectProperty<JsonPatient> patient = new SimpleObjectProperty<JsonPatient>(this, "patient");

	public JsonPatient getPatient() {
		return patient.get();
	}

	public ObjectProperty<JsonPatient> patientProperty() {
		return patient;
	}

	public void setPatient(JsonPatient patient) {
		this.patient.set(patient);
	}

	/**
	 * Field initializers run before the constructor body, so receivers, sortedList,
	 * attachmentsList and uploading already exist when the constructor registers listeners and
	 * builds the grid.
	 */
	private final ListProperty<XpsChatReceiver> receivers = new SimpleListProperty<>(this,
			"receivers",
			javafx.collections.FXCollections.observableArrayList());

	public ObservableList<XpsChatReceiver> getReceivers() {
		return receivers.get();
	}

	public ListProperty<XpsChatReceiver> receiversProperty() {
		return receivers;
	}

	public void setReceivers(ObservableList<XpsChatReceiver> receivers) {
		this.receivers.set(receivers);
	}

	/**
	 * Wraps the list held by receivers at construction; with no comparator it keeps source order,
	 * which setRecipients makes athletes, then trainers, then groups, so each section forms one
	 * block.
	 */
	private final SortedList<XpsChatReceiver>	sortedList			= new SortedList<XpsChatReceiver>(
			getReceivers());

	/**
	 * Every attachment the user added, whether or not its upload succeeded; its listener copies it
	 * into attachmentsPane after each change.
	 */
	private ObservableList<Attachment>			attachmentsList		= FXCollections.observableArrayList();

	/**
	 * Replaces the pane's whole list instead of applying the individual changes.
	 */
	protected void updateAttachmentsPane(AttachmentsPane attachmentsPane) {
		attachmentsPane.getAttachments().setAll(attachmentsList);
	}

	private FileChooser fileChooser;

	private void onAddAttachment() {
		if (fileChooser == null) {
			fileChooser = new FileChooser();
			fileChooser.setTitle(MedicalApp.i18n.translate("Add_Attachment"));
		}
		List<File> files = fileChooser.showOpenMultipleDialog(getScene().getWindow());
		if (files != null) {
			for (File file : files) {
				// max is 200 * 1024 * 1024 = 209,715,200 bytes; a larger file is skipped with a
				// warning while the other chosen files are still processed.
				int MB = 1024 * 1024;
				int max = (200 * MB);
				if (file.length() > max) {
					Alert alert = new Alert(Alert.AlertType.WARNING, (MedicalApp.i18n.translate("200_MB_is_the_maximum_file_size")), ButtonType.CLOSE);
					alert.show();
					continue;
				}
				Attachment attachment = new Attachment();
				attachment.setFile(file);
				attachment.setUser(getMainPane().getUser().toString());
				attachment.setText(file.getName());
				attachment.setDate(LocalDate.now());
				attachmentsList.add(attachment);
				// The attachment joins uploading before its task is submitted, so a done() call
				// that follows cannot miss it and send early.
				synchronized (uploading) {
					uploading.add(attachment);
				}
				DataUtils.getExe().submit(new Runnable() {
					@Override
					public void run() {
						try {
							// serverUploadId stays null when the upload throws, and done() then
							// leaves this attachment out.
							attachment.serverUploadId = getMainPane().getServerSession().uploadChatAttachment(file);
						} catch (Throwable e) {
							e.printStackTrace();
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									Alert alert = new Alert(Alert.AlertType.WARNING, (MedicalApp.i18n.translate("200_MB_is_the_maximum_file_size")), ButtonType.CLOSE);
									alert.show();
								}
							});
						} finally {
							// Removal sits in finally so that a failed upload still empties the
							// list that done() waits on.
							synchronized (uploading) {
								uploading.remove(attachment);
							}
						}
					}
				});

			}
		}
	}

	/**
	 * A synchronized list that is additionally locked on itself around add and remove; done()
	 * polls it until it is empty.
	 */
	private final List<Attachment>	uploading				= Collections.synchronizedList(new ArrayList<Attachment>());

	private GridPane createGridPane() {
		GridPane grid = new GridPane();
		grid.getStyleClass().add("notify-trainers-grid-pane");

		ColumnConstraints col = new ColumnConstraints();
		col.setPercentWidth(100);
		grid.getColumnConstraints().add(col);

		// Seven rows are declared; row 5, which holds the attachment button, gets a minimum height
		// of 60.
		for (int i = 0; i < 7; i++) {
			RowConstraints row = new RowConstraints();
			if (i == 5)
				row.setMinHeight(60);
			else
				row.setFillHeight(true);
			grid.getRowConstraints().add(row);
		}

		Label recipientsLabel = createFieldNameLabel(MedicalApp.i18n.translate("RECIPIENTS") + " *");
		Label messageLabel = createFieldNameLabel(MedicalApp.i18n.translate("Message").toUpperCase() + " *");
		Label attachmentsLabel = createFieldNameLabel(MedicalApp.i18n.translate("ATTACHMENTS"));
		// The label shows and takes layout space only while the pane holds attachments.
		attachmentsLabel.visibleProperty().bind(Bindings.isNotEmpty(attachmentsPane.getAttachments()));
		attachmentsLabel.managedProperty().bind(Bindings.isNotEmpty(attachmentsPane.getAttachments()));
		attachmentsList.addListener((InvalidationListener) it -> updateAttachmentsPane(attachmentsPane));
		updateAttachmentsPane(attachmentsPane);

		receipientsBox = createFieldCheckComboBox();
		receipientsBox.setSectionProvider(new MedicalCheckComboBox.SectionProvider<XpsChatReceiver>() {
			@Override
			public boolean isFirstOfSection(XpsChatReceiver obj) {
				// A section header goes above the first item of each kind, found by identity among
				// the current items; items of any other kind get none.
				if (obj instanceof JsonXpsTrainer) {
					Optional<XpsChatReceiver> first = receipientsBox.getItems().stream().filter(item -> item instanceof JsonXpsTrainer).findFirst();
					return first.isPresent() && first.get() == obj;
				}
				if (obj instanceof JsonXpsGroupForTrainerChat) {
					Optional<XpsChatReceiver> first = receipientsBox.getItems().stream().filter(item -> item instanceof JsonXpsGroupForTrainerChat).findFirst();
					return first.isPresent() && first.get() == obj;
				}
				if (obj instanceof JsonPatient) {
					Optional<XpsChatReceiver> first = receipientsBox.getItems().stream().filter(item -> item instanceof JsonPatient).findFirst();
					return first.isPresent() && first.get() == obj;
				}
				return false;
			}

			@Override
			public String getSectionTitle(XpsChatReceiver obj) {
				if (obj instanceof JsonXpsTrainer)
					return MedicalApp.i18n.translate("Trainers").toUpperCase();
				if (obj instanceof JsonXpsGroupForTrainerChat)
					return MedicalApp.i18n.translate("Groups").toUpperCase();
				if (obj instanceof JsonPatient)
					return MedicalApp.i18n.translate("Athlete").toUpperCase();
				return "";
			}
		});
		// Focus goes to the combo box's first child once the box is in a scene.
		receipientsBox.sceneProperty().addListener(it -> {
			if (receipientsBox.getScene() != null)
				receipientsBox.getChildrenUnmodifiable().get(0).requestFocus();
		});
		// The content binding keeps the box's items equal to sortedList, so setRecipients
		// refreshes the choices.
		Bindings.bindContent(receipientsBox.getItems(), sortedList);

		noteTextArea = createHugeTextArea();
		// The bidirectional binding lets setMessage prefill the area and lets done() read the
		// typed text through getMessage.
		noteTextArea.textProperty().bindBidirectional(messageProperty());
		// On focus the caret moves to the end so that typing appends to any preset message.
		noteTextArea.focusedProperty().addListener(it -> {
			if (noteTextArea.isFocused())
				noteTextArea.positionCaret(noteTextArea.getText().length());
		});

		// The binding yields null while no recipient is checked and a non-null placeholder
		// otherwise, so the required marker treats an empty selection like an empty field.
		markRequired(Bindings.createObjectBinding(() -> receipientsBox.getCheckModel().isEmpty() ? null : "dummy", receipientsBox.getCheckModel()
				.getCheckedItems()), recipientsLabel);

		markRequired(noteTextArea.textProperty(), messageLabel);

		noteTextArea.setPromptText(MedicalApp.i18n.translate("Add_Text_..."));
		grid.add(recipientsLabel, 0, 0);
		grid.add(receipientsBox, 0, 1);
		grid.add(messageLabel, 0, 2);
		grid.add(noteTextArea, 0, 3);
		grid.add(chkGroupChat, 0, 4);
		grid.add(buttonPane.getChildren().get(0), 0, 5);
		grid.add(attachmentsLabel, 0, 6);
		grid.add(attachmentsPane, 0, 7);

		// Recomputed on every checked-index change: any checked group hides the option, and it
		// needs at least two trainers and athletes combined; e.g. one trainer plus one athlete
		// shows it, two trainers plus a group hide it.
		receipientsBox
		.getCheckModel()
		.getCheckedIndices()
		.addListener(
				(ListChangeListener) change -> {
					boolean ordinaryGroups = false;
					int humans = 0;
					ObservableList<Integer> indices = receipientsBox.getCheckModel().getCheckedIndices();
					for (Integer idx : indices) {
						XpsChatReceiver item = receipientsBox.getCheckModel().getItem(idx);
						if (item instanceof JsonXpsGroupForTrainerChat) {
							ordinaryGroups = true;
							continue;
						}
						if (item instanceof JsonXpsTrainer) {
							humans++;
							continue;
						}
						if (item instanceof JsonPatient) {
							humans++;
							continue;
						}
					}
					chkGroupChat.setVisible(!ordinaryGroups && humans > 1);
				});

		return grid;
	}

	public void cancel() {
		getMainPane().getDialogPane().hideAllDialogs();
	}

	public void done() {
		MainPane mainPane = getMainPane();
		ServerSession serverSession = mainPane.getServerSession();
		String message = getMessage();
		// Recipients, message and patient are captured now, before the dialogs are hidden.
		ObservableList<XpsChatReceiver> checkedItems = receipientsBox.getCheckModel().getCheckedItems();
		XpsChatReceiver[] recipients = checkedItems.toArray(new XpsChatReceiver[checkedItems.size()]);
		JsonPatient patient = getPatient();
		if (preferences != null) {
			// Recipient ids are joined with single spaces and trimmed, e.g. ids 12 and 34 give "12
			// 34", the format the receivers listener splits back.
			String value = "";
			for (XpsChatReceiver t : recipients)
				value += t.getXpsId() + " ";
			value = value.trim();
			preferences.put("notified." + getPatient().id, value);
			preferences.put("groupChat." + getPatient().id, String.valueOf(chkGroupChat.isSelected()));
		}
		ServerCall.call(() -> {
			try {
				// Blocks this background call, polling every 100 ms, until every pending upload
				// has finished.
				while (!uploading.isEmpty())
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
				// A duplicate upload id is sent once; attachments without an id are dropped.
				ArrayList<String> attachmentIds = new ArrayList<>();
				for (Attachment a : attachmentsList) {
					if (a.serverUploadId != null && !attachmentIds.contains(a.serverUploadId))
						attachmentIds.add(a.serverUploadId);
				}
				// A group chat is requested only if the checkbox is visible and selected and there
				// are several recipients, so a selection left on a hidden checkbox is ignored.
				serverSession.sendXpsChat(recipients, patient, message, chkGroupChat.isVisible() && chkGroupChat.isSelected() && recipients.length > 1,
						attachmentIds.toArray(new String[0]));
			} catch (Exception e) {
				mainPane.showError(MedicalApp.i18n.translate("Error_when_trying_to_send_message."), e);
				e.printStackTrace();
			}
		});
		// Dialogs are hidden right after the send is handed to ServerCall.call, without waiting
		// for its result.
		getMainPane().getDialogPane().hideAllDialogs();
	}

	/**
	 * Replaces all receivers in the order athletes, trainers, groups; each of these changes
	 * notifies the receivers listeners.
	 */
	public void setRecipients(ServerSession.RecipientsForChat recipients) {
		receivers.setAll(recipients.athletes);
		receivers.addAll(recipients.trainers);
		receivers.addAll(recipients.groups);
	}

}
