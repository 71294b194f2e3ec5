/*
 * Feeds hand-written terminal responses to PaymentTest.process and checks both the boolean it
 * returns and the text that PaymentTest.error() keeps from that call.
 */
package com.dorratix.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The approval rules that every card operation rests on. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTestTest {

    private static boolean process(String json) throws Exception {
        return PaymentTest.process(new JSONObject(json));
    }

    @Test
    public void approveTagDecides() throws Exception {
        // approve "Y" succeeds even with a non-zero response code, and it leaves the error empty.
        assertTrue(process("{\"approve\":\"Y\",\"response_code\":\"B4\"}"));
        assertEquals("", PaymentTest.error());

        // On "N", visual_host_response is preferred; without it, a present response_code gives a
        // bank refusal, and no code at all gives an aborted-operation message.
        assertFalse(process("{\"approve\":\"N\"}"));
        assertEquals("Операция прервана", PaymentTest.error());
        assertFalse(process("{\"approve\":\"N\",\"response_code\":\"05\",\"visual_host_response\":\"DECLINED\"}"));
        assertEquals("DECLINED", PaymentTest.error());
        assertFalse(process("{\"approve\":\"N\",\"response_code\":\"05\"}"));
        assertEquals("Отказ банка", PaymentTest.error());
    }

    @Test
    public void withoutApproveTheCodeSelectsTheMessage() throws Exception {
        // Any approve other than Y or N falls to the code: "jf" asks for reconciliation, and even
        // "00" without approve is a refusal.
        assertFalse(process("{\"approve\":\"?\",\"response_code\":\"jf\"}"));
        assertEquals("Требуется сверка итогов", PaymentTest.error());
        assertFalse(process("{\"response_code\":\"00\"}"));
        assertEquals("Отказ", PaymentTest.error());
    }
}
