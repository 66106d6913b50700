/*
 * Counts every read of the field's value through an overriding get(), runs one validation while
 * the value is still empty, then compares the count across a half-second pause. A check that kept
 * re-running by itself would raise that count. The label's style class is read again after the
 * value is set, with no further validate call.
 */
package com.bramelia.apps.mm.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bramelia.apps.mm.Fx;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

/** DialogBase.markRequired: a failed validation marks the field and then follows it, without rechecking on its own. */
class RequiredFieldTest {

    @Test
    void failedCheckFollowsTheFieldButStopsRecheckingItself() throws Exception {
        AtomicInteger reads = new AtomicInteger(); // the check's method reads the value each run
        SimpleStringProperty value = new SimpleStringProperty() {
            @Override
            public String get() {
                reads.incrementAndGet();
                return super.get();
            }
        };
        Label label = Fx.call(Label::new);
        DialogBase dialog = Fx.call(() -> new DialogBase(null) { });
        Fx.run(() -> dialog.markRequired(value, label));

        // The property starts at null, so this validation fails.
        assertFalse(Fx.call(dialog.validator::validate));
        // The first pause lets whatever the failed check queued finish before the baseline count
        // is taken.
        Thread.sleep(200);
        Fx.settle();
        int settled = reads.get();
        Thread.sleep(500);
        Fx.settle();
        assertEquals(settled, reads.get());
        assertTrue(Fx.call(() -> label.getStyleClass().contains("missing-required")));

        Fx.run(() -> value.set("filled in"));
        assertFalse(Fx.call(() -> label.getStyleClass().contains("missing-required")));
    }
}
