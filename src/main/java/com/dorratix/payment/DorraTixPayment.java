/*
 * Bridges a native caller to a payment-device helper object. Each public operation (open, close,
 * test, pay, refund, cancel, settlement) logs its call and delegates to the helper. On success it
 * forwards the helper's result strings to native code through SendEvent, tagged with the stored
 * m_CallObject handle; on failure it returns false and sends nothing. show() schedules run() on
 * the UI thread, and run() loads the native library that the native SendEvent methods need before
 * any event is sent.
 */
package com.dorratix.payment;

import android.app.Activity;

public class DorraTixPayment implements Runnable {
	Activity m_Activity;
	/**
	 * Native handle passed back unchanged as the first argument of every SendEvent call, so the
	 * native side can tell which caller an event belongs to.
	 */
	long m_CallObject;
	String mDeviceAddress = "";
	private DorraTixPaymentFunctions _azurFunc;
	
	public DorraTixPayment(Activity activity, long callObject) {
		m_Activity = activity;
		m_CallObject = callObject;
		_azurFunc = new DorraTixPaymentFunctions(m_Activity);
		Logger.out("Activity start. activity = " + activity.toString());
	}
	
	public void show() {
		Logger.out("Show_java");
		// run() is queued on the UI thread, or runs at once if show() is already called from that
		// thread.
		m_Activity.runOnUiThread(this);
	}

	@Override
	public void run() {
    	try { 
            System.loadLibrary("com_dorratix_payment_DorraTixPayment");		
            Logger.out("com_dorratix_payment_DorraTixPayment loaded (run)");
    	} catch (UnsatisfiedLinkError e) {
    		Logger.out("com_dorratix_payment_DorraTixPayment load failed");
    		Logger.out(e.getMessage());
    	}
	}

	// открыть устройство
	public boolean Open() {
		Logger.out("OpenDevice_Java");
		// An event is sent only after the helper reports success.
		if (!_azurFunc.open()) return false;
		SendEventViaJni(_azurFunc.getStringResult(0));
		return true;
	}
	
	// деинициализация
	public boolean Close() {
		Logger.out("CloseDevice_Java");
		return _azurFunc.close();
	}
	
	// проверить связь с устройством
	public boolean DeviceTest() {
		Logger.out("TestDevice_Java");
		if (!_azurFunc.DeviceTest()) return false;
		SendEventViaJni(_azurFunc.getStringResult(0));
		return true;
	}
	
	// прочитать последнее сообщение об ошибке
	public String GetLastError() {
		Logger.out("GetLastError_Java");
		return _azurFunc.GetLastError();
	}
	
	// установить последнее сообщение об ошибке
	public boolean SetError(String error) {
		Logger.out("SetError_Java");
		_azurFunc.SetError(error);
		return true;
	}
	
	// провести транзакцию на сумму pay
	public boolean PayByPaymentCard(String pay, String number) {
		Logger.out("PayByPaymentCard_Java");
		Logger.out("Summa = " + pay + "\ncheck = " + number);
		// Double.valueOf turns "150.50" into 150.5, but non-numeric text throws
		// NumberFormatException and null throws NullPointerException out of this method.
		if (!_azurFunc.PayByPaymentCard(Double.valueOf(pay), number)) return false;
		SendEventViaJni(_azurFunc.getStringResult());
		return true;
	}
	
	// возврат средств
	public boolean ReturnPaymentByPaymentCard(String cardNumber, String pay, String number, String refNumber, String authCode) {
		Logger.out("ReturnPaymentByPaymentCard_Java");
		Logger.out("Summa = " + pay + "\ncheck = " + number + "\nrrn = " + refNumber);
		// The amount is parsed the same way as in PayByPaymentCard, with the same exceptions on
		// bad input.
		if (!_azurFunc.ReturnPaymentByPaymentCard(cardNumber, Double.valueOf(pay), number, refNumber, authCode)) return false;
		SendEventViaJni(_azurFunc.getStringResult());
		return true;
	}
	
	// отменить платеж
	public boolean CancelPaymentByPaymentCard(String cardNumber, String pay, String number, String refNumber, String authCode) {
		Logger.out("CancelPaymentByPaymentCard_Java");
		Logger.out("Summa = " + pay + "\ncheck = " + number + "\nrrn = " + refNumber);
		if (!_azurFunc.CancelPaymentByPaymentCard(cardNumber, Double.valueOf(pay), number, refNumber, authCode)) return false;
		SendEventViaJni(_azurFunc.getStringResult());
		return true;
	}

	// итоги смены
	public boolean Settlement() {
		Logger.out("Settlement_Java");
		if (!_azurFunc.Settlement()) return false;
		SendEventViaJni(_azurFunc.getStringResult(0));
		return true;
	}
	
	/**
	 * Implemented in the library loaded by run().
	 */
	private static native void SendEvent(long object, String code, String s1, String s2, String s3, String s4);
	private static native void SendEventLong(long object, long code, long l2, long l3);
	
	private static void SendEvent(long object, String code) {
		Logger.out("SendEvent: " + code);
		// Pads the four text arguments with empty strings so the native method always gets a full
		// set.
		SendEvent(object, code, "", "", "", "");
	}
	
	private static void SendEventLong(long object, long l1) {
		// Unused numeric slots are sent as 0.
		SendEventLong(object, l1, 0, 0);
	}
	
	private static void SendEventLong(long object, long l1, long l2) {
		SendEventLong(object, l1, l2, 0);
	}
	
	void SendEventViaJni(String[] params) {
		String log = "SendEventViaJni []\n";
		int i;
		for (i=0; i<params.length; i++) {
			log += String.valueOf(i) + ": " + params[i];
			if (i < params.length - 1) log += "\n";
		}
		Logger.out(log);
		// Sends exactly five values. For example, {"0","OK"} gives p0="0", p1="OK" and p2 to p4 as
		// "", while any element after index 4 is logged but not sent.
		String p0 = getFromString(params, 0);
		String p1 = getFromString(params, 1);
		String p2 = getFromString(params, 2);
		String p3 = getFromString(params, 3);
		String p4 = getFromString(params, 4);
		SendEvent(m_CallObject, p0, p1, p2, p3, p4);
	}
	
	String getFromString(String str[], int index) {
		// An index past the end yields "" instead of an ArrayIndexOutOfBoundsException.
		if (str.length <= index) return "";
		return str[index];
	}
	
	void SendEventViaJni(String code) {
		Logger.out("SendEventViaJni: " + code);
		SendEvent(m_CallObject, code);
	}
	
	void SendEventViaJni(long l1) {
		Logger.out("SendEventViaJni: " + String.valueOf(l1));
		SendEventLong(m_CallObject, l1);
	}
	
	void SendEventViaJni(long l1, long l2) {
		Logger.out("SendEventViaJni 1:" + String.valueOf(l1) + " 2: " + String.valueOf(l2));
		SendEventLong(m_CallObject, l1, l2);
	}
	
	void SendEventViaJni(long l1, long l2, long l3) {
		Logger.out("SendEventViaJni 1:" + String.valueOf(l1) + " 2: " + String.valueOf(l2) + " 3: " + String.valueOf(l3));
		SendEventLong(m_CallObject, l1, l2, l3);
	}
}
