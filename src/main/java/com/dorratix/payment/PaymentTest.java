/*
 * Decides whether a JSON payment response counts as approved, keeping the reason in static fields
 * that error() returns. process clears these first, so each call overwrites the last result and
 * only one result is held at a time. An "approve" value of Y or N decides the outcome; without
 * one, the response_code is looked up in a code table.
 */
package com.dorratix.payment;

import org.json.JSONObject;

public class PaymentTest {

	private static boolean _approvePresent = false;
	private static boolean _approveValue = false;
	private static String _responseCode = "";
	private static String _error = "";
	private static String _hostResponse = "";

	public static boolean process(JSONObject json) {
		_clear();
		_testApprove(json);
		_testResponse(json);

		// обработка
		boolean ok = false;
		// Given N, an empty response_code means the operation was interrupted, a host message is
		// shown as it stands, and otherwise a generic bank refusal is used.
		if (_approvePresent) { // был тэг
			if (_approveValue) {
				ok = true;
			} else { // нет по первому тэгу
				if (_responseCode.isEmpty()) {
					_error = "Операция прервана";
				} else if(!_hostResponse.isEmpty()) {
					_error = _hostResponse;
				} else {
					_error = "Отказ банка";
				}
			}
		} else { // тэга не было
			// Without a Y or N tag, ok stays false even for a known code; for example "BB" gives
			// the journal-sync message, and any unlisted code gives "Отказ".
			_error = _getErrorValue(_responseCode);
		}
		if (!ok) {
			Logger.out("Ошибка: " + _error);
		}
		return ok;
	}

	public static String error() {
		return _error;
	}

	private static void _clear() {
		_approvePresent = false;
		_approveValue = false;
		_responseCode = "";
		_error = "";
		_hostResponse = "";
	}
	
	private static void _testApprove(JSONObject json) {
		String approve = getJsonString(json, "approve");
		// Any value other than Y or N, such as "X", leaves the tag treated as absent.
		if (approve.isEmpty()) return;
		if (approve.equalsIgnoreCase("Y")) {
			_approvePresent = true;
			_approveValue = true;
		} else if (approve.equalsIgnoreCase("N")) {
			_approvePresent = true;
			_approveValue = false;
		}
	}
	
	private static String _getErrorValue(String code) {
		String rc = "Отказ";
		// The match ignores case, so "bb" matches "BB".
		for (int i=0; i<codesList.length; i++) {
			if (code.equalsIgnoreCase(codesList[i])) {
				rc = errorsList[i];
				break;
			}
		}
		return rc;
	}
	
	private static void _testResponse(JSONObject json) {
		_responseCode = getJsonString(json, "response_code");
		_hostResponse = getJsonString(json, "visual_host_response");
	}
	
	/**
	 * A missing key yields "" instead of throwing, so callers can always test with isEmpty.
	 */
	private static String getJsonString(JSONObject json, String key) {
		try {
			return json.getString(key);
		} catch (Exception e) {
		}
		return "";
	}

    /**
     * Parallel to errorsList: index i of one pairs with index i of the other, so both must keep
     * the same length and order.
     */
    private final static String[] 
			codesList = new String[] {
				"B4",
				"BB",
				"FE",
				"JF",
				"UN",  
    };
   private final static String[] 
   		errorsList = new String[] {
				"Неверный номер чека",
				"Требуется синхронизация журнала",
				"Неверный формат сообщения, отсутствуют обязательные поля",
				"Требуется сверка итогов",
				"Выполнение операции невозможно из-за ограничений функциональности",
   };
}
