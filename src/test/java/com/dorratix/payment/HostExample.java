package com.dorratix.payment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part, under Robolectric: LibActivity as the activity, the library created and shown,
 * then each card operation in turn. The native stand-in (stubs/native) prints each event.
 * Start the terminal stand-in first (java stubs/terminal/TerminalStub.java), then run
 * mvn test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private DorraTixPayment payment;

    @Test
    public void run() throws Exception {
        LibActivity activity = Robolectric.buildActivity(LibActivity.class).setup().get();
        payment = new DorraTixPayment(activity, 1L);
        payment.show();

        print("Open", payment.Open());
        print("DeviceTest", payment.DeviceTest());
        try (Events events = new Events()) {
            boolean paid = payment.PayByPaymentCard("150.50", "17");
            String[] event = paid ? events.take().get(0) : new String[4];
            print("PayByPaymentCard", paid);
            print("ReturnPaymentByPaymentCard", payment.ReturnPaymentByPaymentCard(event[0], "150.50", "18", event[2], event[3]));
            print("CancelPaymentByPaymentCard", payment.CancelPaymentByPaymentCard(event[0], "150.50", "19", event[2], event[3]));
        }
        print("Settlement", payment.Settlement());
        print("Close", payment.Close());
    }

    private void print(String call, boolean result) {
        System.out.println(call + ": " + result + (result ? "" : " (" + payment.GetLastError() + ")"));
    }
}
