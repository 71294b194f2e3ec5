/*
 * Tests drive DorraTixPayment through each public operation against a TerminalStub that is started
 * once for the whole class, and check both the boolean result and what the Events reader receives.
 * Before each test a fresh activity is built, wrapped in a DorraTixPayment with 7L and shown, and
 * a new Events reader is opened; it is closed after the test. The helpers onlyEvent and pay
 * require exactly one event per successful operation. The static terminal is shared by all tests,
 * so a test that closes it must start it again.
 */
package com.dorratix.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import terminal.TerminalStub;

/** Each operation through DorraTixPayment as the host calls it, against the terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DorraTixPaymentTest {
    /**
     * Separator that ends each slip copy and the settlement report, so expected slips are built
     * from it rather than typed out.
     */
    private static final String DASHES = "\r\n--------------------------------\r\n\r\n";
    private static TerminalStub terminal;
    private DorraTixPayment payment;
    private Events events;

    @BeforeClass
    public static void startTerminal() throws Exception {
        terminal = TerminalStub.start();
    }

    @AfterClass
    public static void stopTerminal() throws Exception {
        terminal.close();
    }

    @Before
    public void showLibrary() throws Exception {
        // setup() takes the activity through its lifecycle before it is handed to DorraTixPayment.
        LibActivity activity = Robolectric.buildActivity(LibActivity.class).setup().get();
        payment = new DorraTixPayment(activity, 7L);
        payment.show();
        events = new Events();
    }

    @After
    public void stopReading() {
        events.close();
    }

    private String[] onlyEvent() throws Exception {
        // Fails unless take() returned exactly one event, so an operation that sends none or
        // several is caught.
        List<String[]> taken = events.take();
        assertEquals(1, taken.size());
        return taken.get(0);
    }

    private String[] pay() throws Exception {
        // Amount "150.50" and receipt number "17" are the values the later tests look for in
        // slips, refunds and settlement totals.
        assertTrue(payment.PayByPaymentCard("150.50", "17"));
        return onlyEvent();
    }

    @Test
    public void openKeepsItsSessionIdUntilClose() throws Exception {
        assertTrue(payment.Open());
        String id = onlyEvent()[0];
        // 36 characters of hex digits and hyphens, the text form of a UUID.
        assertTrue(id.matches("[0-9a-f-]{36}"));
        assertTrue(payment.Open());
        assertEquals(id, onlyEvent()[0]);

        assertTrue(payment.Close());
        // Close sends no event, unlike Open.
        assertTrue(events.take().isEmpty());
        assertTrue(payment.Open());
        assertNotEquals(id, onlyEvent()[0]);
    }

    @Test
    public void openFailsWhenTheTerminalIsUnreachable() throws Exception {
        terminal.close();
        try {
            assertFalse(payment.Open());
            assertEquals("Внутренняя ошибка", payment.GetLastError());
            assertTrue(events.take().isEmpty());
        } finally {
            // Runs even if an assertion fails, so the shared static terminal stays up for the
            // tests that follow.
            terminal = TerminalStub.start();
        }
    }

    @Test
    public void deviceTestSendsOk() throws Exception {
        assertTrue(payment.DeviceTest());
        assertEquals("OK", onlyEvent()[0]);
    }

    @Test
    public void paymentSendsCardErnRrnAuthorizationAndSlip() throws Exception {
        String[] event = pay();
        // Event fields by index: masked card, receipt number, 12-digit RRN, 6-digit authorization
        // code, slip text.
        assertEquals("************1234", event[0]);
        assertEquals("17", event[1]);
        String rrn = event[2];
        String code = event[3];
        assertTrue(rrn.matches("\\d{12}") && code.matches("\\d{6}"));
        String copy = " PURCHASE\r\nAMOUNT 150.50\r\nRRN " + rrn + "\r\nAUTH CODE " + code + "\r\n";
        // The slip is one copy, a blank line and a signature line, then DASHES, then the same copy
        // again.
        assertEquals(copy + "\r\n_________\r\nSIGNATURE\r\n" + DASHES + copy, event[4]);
    }

    @Test
    public void refundAndCancelOfAPayment() throws Exception {
        String[] paid = pay();
        // Refund passes the masked card, the same amount, a new receipt number, and the RRN and
        // authorization code of the payment.
        assertTrue(payment.ReturnPaymentByPaymentCard(paid[0], "150.50", "18", paid[2], paid[3]));
        String[] refund = onlyEvent();
        assertEquals("18", refund[1]);
        // The refund gets its own RRN in refund[2], and its slip names that RRN, not the
        // payment's.
        assertTrue(refund[4].startsWith(" REFUND\r\nAMOUNT 150.50\r\nRRN " + refund[2]));

        assertTrue(payment.CancelPaymentByPaymentCard(paid[0], "150.50", "19", paid[2], paid[3]));
        String[] cancel = onlyEvent();
        assertEquals("19", cancel[1]);
        assertTrue(cancel[4].startsWith(" VOID\r\nAMOUNT 150.50\r\nRRN " + cancel[2]));
    }

    @Test
    public void refundAndCancelLogNoCardNumber() throws Exception {
        // Switches on Logger's private static debug flag by reflection; the finally block switches
        // it off again so other tests are unaffected.
        Field debug = Logger.class.getDeclaredField("_debug_");
        debug.setAccessible(true);
        debug.set(null, true);
        try {
            payment.ReturnPaymentByPaymentCard("4276380012345678", "150.50", "18", "000000000000", "987654");
            // With debug logging on, neither the full card number nor the authorization code may
            // reach the log; for cancel only the card number is checked.
            assertFalse(log().contains("4276380012345678") || log().contains("987654"));
            payment.CancelPaymentByPaymentCard("4276380012345678", "150.50", "19", "000000000000", "987654");
            assertFalse(log().contains("4276380012345678"));
        } finally {
            debug.set(null, false);
        }
    }

    private static String log() {
        StringBuilder log = new StringBuilder();
        // ShadowLog records the android.util.Log calls made under this tag during the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DorraTixPaymentJava")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    @Test
    public void refundAndCancelOfAnUnknownRrnAreDeclined() throws Exception {
        // An all-zero RRN matches no payment, so the terminal declines and nothing is sent to
        // Events.
        assertFalse(payment.ReturnPaymentByPaymentCard("", "150.50", "18", "000000000000", "123456"));
        assertEquals("ORIGINAL NOT FOUND", payment.GetLastError());
        assertFalse(payment.CancelPaymentByPaymentCard("", "150.50", "19", "000000000000", "123456"));
        assertEquals("ORIGINAL NOT FOUND", payment.GetLastError());
        assertTrue(events.take().isEmpty());
    }

    @Test
    public void settlementShowsTheOperationsSinceTheLastOne() throws Exception {
        assertTrue(payment.Settlement());
        // The first settlement clears operations left by earlier tests on the shared terminal, and
        // its events are discarded without checking how many there were.
        events.take();
        pay();
        assertTrue(payment.Settlement());
        // One payment of 150.50 since the last settlement gives COUNT 1 and TOTAL 150.50.
        assertEquals(" SETTLEMENT\r\nCOUNT 1\r\nTOTAL 150.50\r\n" + DASHES, onlyEvent()[0]);
    }

    @Test
    public void receiptNumberMustBeGivenInDigits() throws Exception {
        // An empty receipt number gets one error message and a non-digit one such as "1a" gets
        // another. All three operations check this before anything is sent, so no event arrives.
        assertFalse(payment.PayByPaymentCard("150.50", ""));
        assertEquals("Не задан номер чека", payment.GetLastError());
        assertFalse(payment.ReturnPaymentByPaymentCard("", "150.50", "1a", "000000000000", "123456"));
        assertEquals("Неверный номер чека", payment.GetLastError());
        assertFalse(payment.CancelPaymentByPaymentCard("", "150.50", "", "000000000000", "123456"));
        assertEquals("Не задан номер чека", payment.GetLastError());
        assertTrue(events.take().isEmpty());
    }
}
