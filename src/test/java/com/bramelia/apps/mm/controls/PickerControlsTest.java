/*
 * Opens each picker in its own window and drives it with typed keys and clicks. The pickers are
 * the injury search field backed by the test server, the check combo box inside a
 * NotifyStaffDialog, and MedicalDatePicker. Their lists and calendars live in popup windows, so
 * popup scans every showing PopupWindow for a selector, and the helpers below read cells from the
 * node it finds. Popups, server results and dialog content appear later, so reads go through
 * Fx.call and waits through FxInput.waitUntil. The one stage opened per test is kept so that
 * closeWindow can close it.
 */
package com.bramelia.apps.mm.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.bramelia.apps.mm.Fx;
import com.bramelia.apps.mm.FxInput;
import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.controls.spotlight.InjurySpotlightTextField;
import com.bramelia.apps.mm.datasource.ServerDestination;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.apps.mm.datasource.TestServer;
import com.bramelia.apps.mm.dialogs.report.NotifyStaffDialog;
import com.bramelia.comps.data.XpsChatReceiver;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonTemplateForInjury;
import com.bramelia.comps.data.json.JsonXpsGroupForTrainerChat;
import com.bramelia.comps.data.json.JsonXpsTrainer;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.DateCell;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The injury search field, the notify picker and the date picker in a shown window, driven by
 * scene input.
 */
class PickerControlsTest {

    /**
     * The last stage opened by show. Each test opens at most one.
     */
    private Stage stage;

    @AfterEach
    void closeWindow() throws Exception {
        if (stage != null) {
            Fx.run(stage::close);
        }
    }

    @Test
    void typingPartOfADiagnosisNameOffersTheMatchingInjuriesAndPickingOneSelectsIt() throws Exception {
        // Signs in and selects the first institution the session is offered.
        TestServer.ensureStarted();
        ServerSession session = new ServerSession(ServerDestination.Localhost8080);
        // authenticate returns null on success, so any other value fails the test here.
        assertNull(session.authenticate("anna", "Anna12345"));
        session.selectInstitution(session.getAvailableInstitutions()[0]);

        InjurySpotlightTextField field = Fx.call(() -> new InjurySpotlightTextField(session));
        Scene scene = show(field);
        // The field takes focus first, so the typed keys reach it.
        Fx.run(field::requestFocus);
        FxInput.type(scene, "sprain");
        // The search finishes after typing has ended, and reading the list earlier could see stale
        // items or none.
        FxInput.waitUntil(() -> !field.isSearching());

        // The seed's injury templates whose name, code or tags hold the text.
        ListView<JsonTemplateForInjury> offered = popupList(".search-field-list-view");
        List<JsonTemplateForInjury> found = Fx.call(() -> List.copyOf(offered.getItems()));
        // Only one seed template matches the typed text.
        assertEquals(List.of("Sprain of ankle"), found.stream().map(t -> t.name).collect(Collectors.toList()));

        // Clicking the offered cell must select the template and write its name and code into the
        // field.
        FxInput.click(cell(offered, found.get(0)));
        assertEquals(found.get(0), field.getSelectedItem());
        assertEquals("Sprain of ankle (S93.4)", field.getText());
    }

    @Test
    void checkingRecipientsInTheNotifyPickerFillsTheCheckedItemsUnderSectionTitles() throws Exception {
        JsonPatient athlete = new JsonPatient();
        athlete.id = 7L;
        athlete.firstName = "Ada";
        athlete.lastName = "Lind";
        JsonXpsTrainer coach = trainer(11, "Bo", "Berg");
        JsonXpsTrainer physio = trainer(12, "Cy", "Dahl");
        JsonXpsGroupForTrainerChat staff = new JsonXpsGroupForTrainerChat();
        staff.id = 21;
        staff.name = "Medical staff";

        MainPane mainPane = Fx.call(MainPane::new);
        show(mainPane);
        // Built on the FX thread. The two false flags are passed as they stand.
        NotifyStaffDialog dialog = Fx.call(() -> new NotifyStaffDialog(mainPane, false, false));
        Fx.run(() -> {
            // Receivers are set before the dialog is shown: one athlete, two trainers and one
            // group.
            dialog.getReceivers().setAll(athlete, coach, physio, staff);
            mainPane.showDialog(dialog);
        });
        // The combo box is searched for through the whole tree, including skins, and may only
        // appear once the dialog has been laid out.
        FxInput.waitUntil(() -> find(dialog, MedicalCheckComboBox.class) != null);
        @SuppressWarnings("unchecked")
        MedicalCheckComboBox<XpsChatReceiver> picker = Fx.call(() -> find(dialog, MedicalCheckComboBox.class));

        Fx.run(picker::show);
        ListView<XpsChatReceiver> list = popupList(".list-view");
        // A title shows only on the first receiver of each kind. That is why the second trainer
        // has no entry here, and each title is translated and upper-cased.
        Map<XpsChatReceiver, String> expectedTitles = new LinkedHashMap<>();
        expectedTitles.put(athlete, MedicalApp.i18n.translate("Athlete").toUpperCase());
        expectedTitles.put(coach, MedicalApp.i18n.translate("Trainers").toUpperCase());
        expectedTitles.put(staff, MedicalApp.i18n.translate("Groups").toUpperCase());
        assertEquals(expectedTitles, Fx.call(() -> sectionTitles(list)));

        // Checked items follow click order, and clicking a checked receiver again unchecks it.
        FxInput.click(cell(list, physio));
        FxInput.click(cell(list, staff));
        assertEquals(List.of(physio, staff), Fx.call(() -> List.copyOf(picker.getCheckModel().getCheckedItems())));
        FxInput.click(cell(list, physio));
        assertEquals(List.of(staff), Fx.call(() -> List.copyOf(picker.getCheckModel().getCheckedItems())));
    }

    @Test
    void datePickerPopupShowsTheMonthAndDayLastPicked() throws Exception {
        MedicalDatePicker picker = Fx.call(MedicalDatePicker::new);
        show(picker);
        Fx.run(() -> {
            // The value is set before show, so the popup opens on that value's month.
            picker.setValue(LocalDate.of(2021, 3, 15));
            picker.show();
        });
        Parent calendar = popup(".date-picker-popup");
        // The popup content must be MedicalDatePickerContent and not the default calendar.
        assertInstanceOf(MedicalDatePickerContent.class, calendar);
        assertEquals(YearMonth.of(2021, 3), Fx.call(() -> shownMonth(calendar)));
        assertEquals(List.of(LocalDate.of(2021, 3, 15)), Fx.call(() -> selectedDays(calendar)));

        FxInput.click(Fx.call(() -> dayCell(calendar, LocalDate.of(2021, 3, 20))));
        assertEquals(LocalDate.of(2021, 3, 20), picker.getValue());
        // Picking a day sets the value and closes the popup.
        assertFalse(Fx.call(picker::isShowing));

        // calendar is the node found on the first show. Reading it again relies on the picker
        // reusing that content when it reopens.
        Fx.run(picker::show);
        assertEquals(YearMonth.of(2021, 3), Fx.call(() -> shownMonth(calendar)));
        assertEquals(List.of(LocalDate.of(2021, 3, 20)), Fx.call(() -> selectedDays(calendar)));
    }

    private Scene show(Parent root) throws Exception {
        stage = Fx.show(root);
        return root.getScene();
    }

    /** Waits for a showing popup window holding a node that matches the selector. */
    private static Parent popup(String selector) throws Exception {
        Node[] found = new Node[1];
        // Checks every window on each poll, since the popup may not exist or be showing yet. Each
        // root gets CSS and layout first so that lookup sees the nodes skins create.
        FxInput.waitUntil(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof PopupWindow && window.isShowing()) {
                    window.getScene().getRoot().applyCss();
                    window.getScene().getRoot().layout();
                    // If several popups hold the selector, the first match wins.
                    found[0] = window.getScene().getRoot().lookup(selector);
                    if (found[0] != null) {
                        return true;
                    }
                }
            }
            return false;
        });
        return (Parent) found[0];
    }

    @SuppressWarnings("unchecked")
    private static <T> ListView<T> popupList(String selector) throws Exception {
        ListView<T> list = (ListView<T>) popup(selector);
        // Also waits for items, since the list can show before it has been filled.
        FxInput.waitUntil(() -> !list.getItems().isEmpty());
        return list;
    }

    /**
     * A depth-first search over unmodifiable children, so it reaches into control skins too. It
     * returns the first match in tree order, or null.
     */
    private static <N> N find(Parent parent, Class<N> type) {
        for (Node child : parent.getChildrenUnmodifiable()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            N found = child instanceof Parent ? find((Parent) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Node cell(ListView<?> list, Object item) throws Exception {
        // Counts only visible cells that hold the item, because a virtualized list keeps spare
        // cells that may still hold an old item. Throws if no such cell is found.
        return Fx.call(() -> list.lookupAll(".list-cell").stream()
                .filter(n -> n instanceof IndexedCell && item.equals(((IndexedCell<?>) n).getItem()) && n.isVisible())
                .findFirst().orElseThrow());
    }

    private static Map<XpsChatReceiver, String> sectionTitles(ListView<XpsChatReceiver> list) {
        Map<XpsChatReceiver, String> titles = new LinkedHashMap<>();
        for (Node n : list.lookupAll(".wrapped-checkbox-list-cell")) {
            WrappedCheckBoxListCell<?> cell = (WrappedCheckBoxListCell<?>) n;
            Label title = (Label) cell.lookup(".section-name-label");
            // Empty cells and hidden title labels are skipped, so only shown titles are collected.
            if (!cell.isEmpty() && title.isVisible()) {
                titles.put((XpsChatReceiver) cell.getItem(), title.getText());
            }
        }
        // Returned in the list's item order. Items with no shown title are left out, and the merge
        // function is never hit because keys come from a map.
        return list.getItems().stream().filter(titles::containsKey)
                .collect(Collectors.toMap(r -> r, titles::get, (a, b) -> a, LinkedHashMap::new));
    }

    private static List<DateCell> monthCells(Parent calendar) {
        // Cells styled previous-month or next-month pad the grid around the month and are dropped.
        return calendar.lookupAll(".day-cell").stream().map(DateCell.class::cast)
                .filter(c -> !c.getStyleClass().contains("previous-month") && !c.getStyleClass().contains("next-month"))
                .collect(Collectors.toList());
    }

    private static YearMonth shownMonth(Parent calendar) {
        // The first in-month cell gives the month shown. Throws if the grid has no such cell.
        return YearMonth.from(monthCells(calendar).get(0).getItem());
    }

    private static List<LocalDate> selectedDays(Parent calendar) {
        return calendar.lookupAll(".day-cell").stream().map(DateCell.class::cast)
                .filter(c -> c.getStyleClass().contains("selected")).map(DateCell::getItem).collect(Collectors.toList());
    }

    private static DateCell dayCell(Parent calendar, LocalDate date) {
        return monthCells(calendar).stream().filter(c -> date.equals(c.getItem())).findFirst().orElseThrow();
    }

    private static JsonXpsTrainer trainer(long xpsId, String firstName, String lastName) {
        JsonXpsTrainer trainer = new JsonXpsTrainer();
        trainer.xpsId = xpsId;
        trainer.firstName = firstName;
        trainer.lastName = lastName;
        return trainer;
    }
}
