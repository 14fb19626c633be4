package com.talverex.app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainEntryGateTest {
    @Test
    public void onlyTheLatestCheckIsDeliveredAndAThrowingCheckReportsFailure() {
        MainEntryGate gate = new MainEntryGate();
        List<Runnable> ui = new ArrayList<>();
        List<String> delivered = new ArrayList<>();
        gate.submit(Runnable::run, ui::add, () -> true, () -> true, (needed, failed) -> delivered.add("stale"));
        gate.submit(Runnable::run, ui::add, () -> { throw new IOException("unreadable"); }, () -> true,
                (needed, failed) -> delivered.add(needed + "/" + failed));
        ui.forEach(Runnable::run);
        assertEquals(List.of("false/true"), delivered);
    }
}
