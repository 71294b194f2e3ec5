/*
 * Drives a card payment service that listens on a local TCP port, offering blocking calls to open
 * a session, buy, refund, void and settle a batch. Each terminal call clears the last error,
 * starts an AsyncTask and waits on get(), so the calling thread blocks until the background work
 * ends. Card and settlement tasks each open a fresh socket, write one framed JSON request through
 * AzurJsonPacket, read one framed reply, close the socket and check the reply with PaymentTest.
 * Results go into the shared _strResult array, read back through getStringResult, and failures go
 * into _error, read through GetLastError. SlipString and _makeSlip turn a reply's receipt parts
 * into plain text, and the nested Database class wraps an SQLite file with one shared cursor.
 */
package com.dorratix.payment;

import android.app.Activity;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Socket, streams and result arrays are fields that each operation overwrites, so a caller must
 * read one call's results before starting the next call on the same instance.
 */
public class DorraTixPaymentFunctions {

    private final String PaymentOperation  = "1";
    private final String ReturnOperation   = "2";
    /**
     * Stored as the authorization code in result slot 3 whenever a reply has no authorization_id
     * or an empty one.
     */
    private final String _noAuthId         = "SIMULATION"; //Не удалять!

    public Activity _activity;

    /**
     * Starts non-empty, so GetLastError reports this text until the first operation calls
     * _clearError; after that an empty value means the last operation stored no error.
     */
    private String _error               = "Неверный номер чека";             // Последняя ошибка.
    /**
     * Empty means no session: OpenDeviceTask fills it with a random UUID after a successful probe
     * connection, CloseDeviceTask empties it, and isOpen tests it.
     */
    private String _id                  = "";                               // ИД сессии.

    /**
     * Valid only between _connect and _disconnect inside one task; every request gets a new socket
     * and no connection is kept between operations.
     */
    private Socket _socket;
    private InputStream _sin;
    private OutputStream _sout;

    /**
     * Slots of the last operation: open and DeviceTest leave one entry, the card tasks five (pan,
     * ern, rrn, authorization id, slip), settlement one slip.
     */
    private String[] _strResult;
    private long[] _longResult;

    /**
     * Получить массив стоковых результатов
     * @param _index позиция в массиве результатов
     */
    String getStringResult(int _index) {

        // Before any operation has produced results, and for an index at or past the end, an empty
        // string comes back instead of an exception; slots that were allocated but never filled
        // return null.
        if (_strResult == null) {
            return "";
        }

        if (_index < _strResult.length) {
            return _strResult[_index];
        }
        return "";
    }

    /**
     * Получить весь массив стоковых результатов
     * @return результат
     */
    String[] getStringResult() {

        // Gives an empty array, not null, when there are no results yet; otherwise it returns the
        // field's own array, which the next operation replaces with a new one.
        if (_strResult == null) {
            return new String[] {};
        }

        return _strResult;
    }

    /**
     * Получить массив числовых результатов
     * @return результат
     */
    long getLongResult(int _index) {

        // Gives 0 when there is no numeric result array or the index is past its end, mirroring
        // getStringResult.
        if (_longResult == null) {
            return 0;
        }

        if (_index < _longResult.length) {
            return _longResult[_index];
        }
        return 0;
    }

    /**
     * Only keeps the activity; nothing connects until an operation runs.
     */
    DorraTixPaymentFunctions(Activity activity) {
        _activity = activity;
    }

    /**
     *
     * @return открыто ли устройство
     */
    public boolean open() {
        // execute() starts the task and get() blocks until doInBackground returns its Boolean; an
        // interruption or execution exception from get() is turned into error text by retError.
        _clearError();
        OpenDeviceTask _open = new OpenDeviceTask();
        _open.execute();
        try {
            return _open.get();
        } catch (Exception ex) {
            return retError(ex.getMessage());
        }
    }

    /**
     * Ассинхронный класс
     */
    public class OpenDeviceTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void ... params) {
        // An existing session is reported again without contacting the terminal, so repeated
        // open() calls put the same id into result slot 0.
        if (_id != "") {
            return ret1String(_id);
        }
        try {
            // Connecting and disconnecting at once only proves that the local port accepts
            // connections; no packet is sent, and any failure here ends as the generic internal
            // error through retInternalError.
            _connect();
            _disconnect();
            _id = UUID.randomUUID().toString();
            return ret1String(_id);
        } catch (Exception ex) {
            return retInternalError(ex.getMessage());
        }
        }
    }

    /**
     * Закрыть сессию.
     */
    public boolean close() {
        // Blocks like open(); the task only forgets the session id, since no socket stays open
        // between operations.
        _clearError();
        CloseDeviceTask _close = new CloseDeviceTask();
        _close.execute();
        try {
            return _close.get();
        } catch (Exception ex) {
            return retError(ex.getMessage());
        }
    }

    /**
     * Ассинхронный класс
     */
    private class CloseDeviceTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void ... params) {
            try {
                Logger.out("Close device");
                _id = "";
                return true;
            } catch (Exception ex) {
                return retError(ex.getMessage());
            }
        }
    }

    /**
     *  Получить последнюю ошибку.
     * @return  текст последней ошибки
     */
    public String GetLastError() {
        // The text is whatever the last retError, retInternalError, SetError or PaymentTest
        // rejection stored, or empty after an error-free operation.
        Logger.out("GetLastError: " + _error);
        return _error;
    }

    /**
     * Overwrites the last error directly; the next operation's _clearError discards it.
     */
    public void SetError(String error){
        Logger.out("SetError: "+ error);
        _error = error;
    }

    /**
     * Тест устройства.
     * @return  всегда OK
     */
    public boolean DeviceTest() {
        // Answers without contacting the terminal: result slot 0 becomes OK and the call always
        // reports success.
        return ret1String("OK");
    }


    /**
     * Оплата по карте
     * @param _amount - сумма
     * @param _number - номер
     * @return - ОК или нет
     */
    public boolean PayByPaymentCard(double _amount, String _number) {
        // Blocks the calling thread until the purchase task ends; the Boolean is the outcome, and
        // the details are read afterwards through getStringResult and GetLastError.
        _clearError();
        PayByPaymentCardTask task = new PayByPaymentCardTask(_amount,_number);
        task.execute();
        try {
            return task.get();
        } catch (Exception ex) {
            return retError(ex.getMessage());
        }
    }

    /**
     * Holds the purchase amount and receipt number for doInBackground, which runs on a background
     * thread.
     */
    private class PayByPaymentCardTask extends AsyncTask<Void, Void, Boolean> {

        private double _amount;
        private String _number;

        public PayByPaymentCardTask (double amount, String number) {
            this._amount = amount;
            this._number = number;
        }

        protected Boolean doInBackground(Void ... params) {

            try {
                // Both checks run before any connection, so a bad receipt number fails without
                // touching the terminal; isNumber accepts only digits, so "0042" passes while "-5"
                // or "4 2" are rejected.
                if (_number.isEmpty())
                    throw new Exception("Не задан номер чека");

                if(!isNumber(_number))
                    throw new Exception("Неверный номер чека");

                _connect();

                JSONObject json    = new JSONObject();
                json.put("message_id", "PUR"); // Purchase without split settlement!
                json.put("ecr", "1");
                // ern must fit an int: a digit string above 2147483647 makes Integer.valueOf
                // throw, the catch closes the socket already opened, and retError swaps the
                // English message for the generic internal error.
                json.put("ern", Integer.valueOf(_number));
                // Amount goes out in hundredths: BigDecimal.valueOf(12.34) is 12.34, times 100
                // gives 1234.00 and intValue() yields 1234; any part below a hundredth is dropped,
                // so 12.345 becomes 1234.
                json.put("transaction_amount", BigDecimal.valueOf(_amount).multiply(BigDecimal.valueOf(100)).intValue());
                JSONObject options    = new JSONObject();
                options.put("no_receipts", true);
                // Request options travel as a nested object under transaction_mode.
                json.put("transaction_mode", options);

                AzurJsonPacket io = new AzurJsonPacket(_sin, _sout);

                // One request packet and one reply packet per connection; read() blocks until the
                // whole reply frame arrives or the stream ends.
                io.write(json);

                JSONObject rec      = io.read();

                // The socket is closed before the reply is judged, so a rejection below leaves no
                // connection open.
                _disconnect();

                // Результаты.
                _strResult = new String[5];

                // _strResult was just replaced, so after a rejection the previous results are gone
                // and all five slots are null; the text from PaymentTest.error() becomes the last
                // error without going through retError's Cyrillic check.
                if (!PaymentTest.process(rec)) {
                    _error = PaymentTest.error();
                    return false;
                }

                _strResult[0] = getJsonString(rec, "pan");
                // ern is read back as a number and formatted again; a missing or non-numeric field
                // gives "0".
                _strResult[1] = Integer.toString(getJsonInt(rec,"ern"));
                _strResult[2] = getJsonString(rec, "rrn");
                _strResult[3] = getJsonString(rec, "authorization_id");
                if(_strResult[3].isEmpty()){_strResult[3] = _noAuthId;}

                // _makeSlip catches its own exceptions, so a damaged receipt gives a shorter slip
                // rather than a failed purchase.
                _strResult[4] = _makeSlip(rec);

                Logger.out("Слип:\n" + _strResult[4]);

                return true;
            } catch (Exception ex) {
                // The socket may already be closed or never opened; errors while closing are
                // ignored so the first error is the one kept.
                try { _disconnect(); } catch (Exception e) {}
                return retError(ex.getMessage());
            }
        }
    }

    /**
     *
     * @param _amount - Сумма
     * @param _cardNumber - Номер карты
     * @param _receiptNumber - Номер оплаты
     * @param _rrnCode - RRN Код
     * @param _authorizationCode - Код авторизации
     * @return - результат
     */
    public boolean ReturnPaymentByPaymentCard(String _cardNumber, double _amount, String _receiptNumber, String _rrnCode,
                                              String _authorizationCode){
        // Same blocking pattern as PayByPaymentCard; results fill the same five slots.
        _clearError();
        ReturnPaymentByPaymentCardTask _task = new ReturnPaymentByPaymentCardTask(_cardNumber, _amount, _receiptNumber,
                _rrnCode, _authorizationCode);
        _task.execute();
        try {
            return _task.get();
        } catch (Exception ex) {
            return retError(ex.getMessage());
        }
    }

    private class ReturnPaymentByPaymentCardTask extends AsyncTask<Void, Void, Boolean> {

        private String _cardNumber;
        private double _amount;
        private String _receiptNumber;
        private String _rrnCode;
        private String _authorizationCode;

        public ReturnPaymentByPaymentCardTask (String _cardNumber, double _amount, String _receiptNumber,
                                               String _rrnCode, String _authorizationCode) {
            this._cardNumber = _cardNumber;
            this._amount = _amount;
            this._receiptNumber = _receiptNumber;
            this._rrnCode = _rrnCode;
            this._authorizationCode = _authorizationCode;
        }

        @Override
        protected Boolean doInBackground(Void ... params) {
            try {
                // Same receipt-number checks as the purchase, again before any connection.
                if (_receiptNumber.isEmpty())
                    throw new Exception("Не задан номер чека");

                if(!isNumber(_receiptNumber))
                    throw new Exception("Неверный номер чека");

                _connect();

                JSONObject json = new JSONObject();
                // The REF request carries the receipt number as ern, the amount in hundredths and
                // the rrn passed in.
                json.put("message_id", "REF");
                json.put("ecr", "1");
                json.put("ern", Integer.valueOf(_receiptNumber));
                json.put("transaction_amount", BigDecimal.valueOf(_amount).multiply(BigDecimal.valueOf(100)).intValue());
                json.put("rrn", _rrnCode);

                JSONObject _ops = new JSONObject();
                _ops.put("no_receipts",true );

                json.put("transaction_mode", _ops);

                AzurJsonPacket _azPacket = new AzurJsonPacket(_sin,_sout);

                _azPacket.write(json);

                JSONObject _recData = _azPacket.read();

                _disconnect();

                _strResult = new String[5];

                // On rejection the slots are left null and PaymentTest's text becomes the last
                // error, as in the purchase task.
                if (!PaymentTest.process(_recData)) {
                    _error = PaymentTest.error();
                    return false;
                }

                _strResult[0] = getJsonString( _recData,"pan");
                _strResult[1] = Integer.toString(getJsonInt( _recData,"ern" ));
                _strResult[2] = getJsonString( _recData,"rrn");
                _strResult[3] = getJsonString( _recData,"authorization_id");
                if(_strResult[3].isEmpty()) _strResult[3] = _noAuthId;

                _strResult[4] = _makeSlip(_recData);

                Logger.out("Слип:\n" + _strResult[4]);

                return true;
            } catch (Exception ex) {
                // Closing errors are ignored so the error from the failed step is what the caller
                // sees.
                try { _disconnect(); } catch (Exception e) {}
                return retError(ex.getMessage());
            }
        }
    }

    public boolean CancelPaymentByPaymentCard(String _cardNumber, double _amount, String _receiptNumber,
                                              String _rrnCode, String _authorizationCode) {
        // Same blocking pattern; the task sends a void request and fills the five result slots.
        _clearError();
        CancelPaymentByPaymentCardTask _task = new CancelPaymentByPaymentCardTask(_cardNumber, _amount, _receiptNumber,
                _rrnCode, _authorizationCode);
        _task.execute();
        try {
            return _task.get();
        } catch (Exception ex) {
            return retError(ex.getMessage());
        }
    }

    private class CancelPaymentByPaymentCardTask extends AsyncTask<Void, Void, Boolean> {

        private String _cardNumber;
        private double _amount;
        private String _receiptNumber;
        private String _rrnCode;
        private String _authorizationCode;

        public CancelPaymentByPaymentCardTask (String cardNumber, double amount, String receiptNumber,
                                               String rrnCode, String authorizationCode) {
            this._cardNumber = cardNumber;
            this._amount = amount;
            this._receiptNumber = receiptNumber;
            this._rrnCode = rrnCode;
            this._authorizationCode = authorizationCode;
        }

        @Override
        protected Boolean doInBackground(Void ... params) {
            try {
                if (_receiptNumber.isEmpty())
                    throw new Exception("Не задан номер чека");

                if(!isNumber(_receiptNumber))
                    throw new Exception("Неверный номер чека");

                _connect();

                JSONObject json = new JSONObject();
                // The VOI request differs from the refund request only in also sending the
                // authorization code.
                json.put("message_id", "VOI");
                json.put("ecr", "1");
                json.put("ern", Integer.valueOf(_receiptNumber));
                json.put("transaction_amount", BigDecimal.valueOf(_amount).multiply(BigDecimal.valueOf(100)).intValue());
                json.put("rrn", _rrnCode);
                json.put("authorization_id", _authorizationCode);

                JSONObject _ops = new JSONObject();
                _ops.put("no_receipts",true );

                json.put("transaction_mode", _ops);

                AzurJsonPacket _azPacket = new AzurJsonPacket(_sin,_sout);

                _azPacket.write(json);

                JSONObject _recData = _azPacket.read();

                _disconnect();

                _strResult = new String[5];

                if (!PaymentTest.process(_recData)) {
                    _error = PaymentTest.error();
                    return false;
                }

                _strResult[0] = getJsonString(_recData, "pan");
                _strResult[1] = Integer.toString(getJsonInt(_recData, "ern"));
                _strResult[2] = getJsonString(_recData, "rrn");
                _strResult[3] = getJsonString(_recData, "authorization_id");
                if (_strResult[3].isEmpty()) _strResult[3] = _noAuthId;

                _strResult[4] = _makeSlip(_recData);

                Logger.out("Слип:\n" + _strResult[4]);

                return true;
            } catch (Exception ex) {
                try { _disconnect(); } catch (Exception e) {}
                return retError(ex.getMessage());
            }
        }
    }

    /**
     * Сверка итогов.
     * @return  успешно ли выполнена сверка
     */
    public boolean Settlement() {
        // Takes no arguments; the slip in result slot 0 is the only result.
        _clearError();
        SettlementTask _task = new SettlementTask();
        _task.execute();
        try {
            return _task.get();
        } catch (Exception ex) {
            return retError(ex.getMessage());
        }
    }

    private class SettlementTask extends AsyncTask<Void, Void, Boolean> {

        protected Boolean doInBackground(Void ... params) {
            try {
                _connect();

                JSONObject _json = new JSONObject();

                _json.put("message_id", "SRV");
                _json.put("ecr", "1");
                // Settlement carries no receipt, so a fixed ern of 1 is sent.
                _json.put("ern", 1);
                _json.put("srv_subfunction", "2");      // Software batch settlement

                JSONObject options = new JSONObject();
                options.put("no_receipts", true);

                _json.put("transaction_mode", options);

                AzurJsonPacket _azPacket = new AzurJsonPacket(_sin,_sout);

                _azPacket.write(_json);

                JSONObject _data = _azPacket.read();

                _disconnect();

                // One slot only: after success getStringResult(0) returns the settlement slip,
                // after a rejection null.
                _strResult = new String[1];

                if (!PaymentTest.process(_data)) {
                    _error = PaymentTest.error();
                    return false;
                }

                _strResult[0] = _makeSlip(_data);

                Logger.out("Слип:\n" + _strResult[0]);
                return true;
            }
            catch (Exception ex) {
                try { _disconnect(); } catch (Exception e) {}
                return retError(ex.getMessage());
            }
        }
    }

    /***
     * через транзакцию
     */
    public class PayTransaction
    {
        /**
         * Plain holder pairing an ern with an operation code string.
         */
        public String ern;
        public String operation;

        PayTransaction(String _ern, String _operation) {
            ern = _ern;
            operation = _operation;
        }
    }

    /**
     * Открыта ли сессия устройства?
     * @return
     */
    public boolean isOpen() {
        // True between a successful open() and close(); the terminal itself is not contacted.
        return !_id.isEmpty();
    }

    /**
     * Подключение
     * @throws IOException
     */
    private void _connect() throws IOException {
        // Every operation connects to this fixed local address and port; a refused connection
        // surfaces as an IOException in the calling task.
        String _addr = "127.0.0.1";
        int _port = 43888;

        _socket = new Socket(_addr, _port);

        _sin = _socket.getInputStream();
        _sout = _socket.getOutputStream();
    }

    /**
     * Отключение
     * @throws IOException
     */
    private void _disconnect() throws IOException {
        // Needs a prior _connect; the task catch blocks swallow whatever this throws during
        // cleanup.
        _socket.close();

        _sin.close();
        _sout.close();
    }

    /**
     * Является ли строка номером?
     *
     * @param str - номер чека
     * @return - Является ли строка номеров чека?
     */
    public boolean isNumber(String str) {

        // Если строка пустая - это не оно
        if (str == null || str.isEmpty()) {
            // A null or empty string is not a receipt number, so isNumber never passes an empty
            // value to Integer.valueOf.
            return false;
        }

        // проверяем, что все знаки в строке являются цифрами
        for(int a=0;a<str.length(); a++){
            // Character.isDigit also accepts decimal digits of other scripts, not only 0 to 9.
            if(!Character.isDigit(str.charAt(a))){
                return false;
            }
        }

        return true;
    }

    /**
     * Frames JSON on the given streams as a six-byte signature, a four-byte big-endian length and
     * the JSON text; it reads and writes only the streams passed in and never closes them.
     */
    private class AzurJsonPacket {
        private final byte[] Signature = new byte[] { 0x00, 0x04, (byte)'J', (byte)'S', (byte)'O', (byte)'N'};
        private InputStream _inStream;
        private OutputStream _outStream;

        AzurJsonPacket(InputStream _in, OutputStream _out) {
            _inStream = _in;
            _outStream = _out;
        }

        public JSONObject read() throws Exception {
            // Чтение сигнатуры.
            byte[] _header = _read(Signature.length);

            // A wrong signature ends the read through _makeException, which throws, so no length
            // is taken from a stream of unknown framing.
            if (!Arrays.equals(Signature, _header))
                _makeException("Неверная сигнатура пакета");

            // Чтение длины данных.
            byte[] _dataLength = _read(4);
            // ByteBuffer defaults to big-endian, so length bytes 00 00 01 2C give 300.
            int _length = ByteBuffer.wrap(_dataLength).getInt();

            byte[] _data = _read(_length);
            // Decoded with the platform default charset, the same one write() uses to encode.
            String _text = new String(_data);

            Logger.splitLog("Получен пакет. Длина: "+ Integer.toString(_length) + ".\n" + _text +
                    "\nHex data: \n" +
                    DorraTixPaymentFunctions.toHexString(_header) +
                    DorraTixPaymentFunctions.toHexString(_dataLength) +
                    DorraTixPaymentFunctions.toHexString(_data));

            // A body that is not a JSON object makes this constructor throw, which the task
            // reports as a failed operation.
            JSONObject _json = new JSONObject(_text);

            return _json;
        }

        public void write(JSONObject _json) throws Exception {
            String _text = _json.toString();

            // The length field is the text's character count in big-endian order; a 57-character
            // request gives 00 00 00 39.
            byte[] _dataLength = ByteBuffer.allocate(4).putInt(_text.length()).array();
            byte[] _data = _text.getBytes(Charset.defaultCharset());

            // Signature, length and body are assembled first so the frame goes out in a single
            // write followed by flush.
            ByteArrayOutputStream _out = new ByteArrayOutputStream();
            _out.write(Signature);
            _out.write(_dataLength);
            _out.write(_data);

            _write(_out.toByteArray());

            Logger.splitLog("Передан пакет. Длина: "+ Integer.toString(_text.length()) + ".\n" + _text +
                    "\nHex data: \n" + DorraTixPaymentFunctions.toHexString(_out.toByteArray()));
        }

        /**
         *
         * @param _length   - Длина
         * @return  - общий результат по всем пакетам
         */
        private byte[] _read(int _length) throws Exception {
            // Loops because InputStream.read may return fewer bytes than asked; each pass fills
            // from the current offset until _length bytes are in place, and a length of 0 returns
            // an empty array without reading.
            byte[] _data = new byte[_length];
            int _totalRead = 0;

            while (_totalRead < _length)
            {
                int _read = _inStream.read(_data, _totalRead, _length - _totalRead);

                // End of stream before the frame is complete throws through _makeException instead
                // of returning a short array.
                if (_read == -1)
                    _makeException("Ошибка чтения пакета");

                _totalRead += _read;
            }

            return _data;
        }

        /**
         *
         * @param _data     - записываемые данные
         */
        private void _write(byte[] _data) throws Exception {
            // flush pushes the whole frame out before read() starts waiting for the reply.
            _outStream.write(_data);
            _outStream.flush();
        }
    }

    /**
     * Создание слипа
     * @param _json - принятый JSON пакет
     * @return - возвращение готового слипа
     * @throws Exception
     */
    private String _makeSlip(JSONObject _json) throws Exception {
        // Cashier parts come first, then a separator, then customer parts; either array may be
        // absent, and with neither the slip is empty.
        String _slipString = "";

        try
        {
            if (_json.has("cashier_receipt")) {

                JSONArray _cashierJsonSlip = _json.getJSONArray("cashier_receipt");

                for (int i = 0; i < _cashierJsonSlip.length(); ++i) {

                    JSONObject _slipPart = _cashierJsonSlip.getJSONObject(i);

                    SlipString _locString = new SlipString(_slipPart);

                    _slipString += _locString.render();
                }

                // new char[32] holds 32 NUL characters; replacing each gives a row of 32 dashes,
                // framed by CRLF before and two CRLFs after.
                _slipString += "\r\n" + new String(new char[32]).replace('\0', '-') + "\r\n\r\n";

            }

            // A cashier part rendered as "OK\r\n" followed by a customer part "Thanks\r\n" gives
            // "OK\r\n", CRLF, 32 dashes, CRLF CRLF, then "Thanks\r\n".
            if (_json.has("customer_receipt")) {

                JSONArray _custJsonSlip = _json.getJSONArray("customer_receipt");

                for (int i = 0; i < _custJsonSlip.length(); ++i) {

                    JSONObject _slipPart = _custJsonSlip.getJSONObject(i);

                    SlipString _custSlipString = new SlipString(_slipPart);

                    _slipString += _custSlipString.render();

                }
            }

            return _slipString;
        }
        catch (Exception ex)
        {
            // Any parsing failure returns the text built so far instead of failing the operation.
            return _slipString;
        }
    }

    /**
     * Класс строки чека
     */
    class SlipString {
        /**
         * Lines are joined with CRLF rather than the platform line separator.
         */
        private final String RN = "\r\n";

        private String tag;
        private boolean label;  // Do not use?

        private String value;
        /**
         * When set, render draws an underline as long as value above the text.
         */
        private boolean input;
        private String type;   // "text" / "check" / "check2" / "qr" - ignore all except "text"

        private String align;
        private boolean bold;       // Unimplemented?
        /**
         * Adds an extra CRLF both before and after the rendered line.
         */
        private boolean isolated;
        private boolean newline;

        private String pretext;
        private String posttext;

        /**
         * Missing or wrongly typed fields become empty strings or false through the getJson
         * helpers instead of throwing.
         */
        SlipString(JSONObject slipPart) {
            tag         = getJsonString(slipPart, "tag");
            label       = getJsonBoolean(slipPart, "label");

            value       = getJsonString(slipPart, "value");
            input       = getJsonBoolean(slipPart, "input");
            type        = getJsonString(slipPart, "type");

            align       = getJsonString(slipPart, "align");
            bold        = getJsonBoolean(slipPart, "bold");
            isolated    = getJsonBoolean(slipPart, "isolated");
            newline     = getJsonBoolean(slipPart, "newline");

            pretext     = getJsonString(slipPart, "pretext");
            posttext    = getJsonString(slipPart, "posttext");
        }

        /**
         * Валидность строки чека
         * @return
         */
        boolean isValid() {
            // A part with an empty value, or with a type other than text (case ignored), including
            // a missing type, renders as nothing.
            if (value.isEmpty())
                return false;

            // If TYPE is not simple text...
            if (!type.equalsIgnoreCase("text"))
                return false;

            return true;
        }

        /**
         * Готовая строка
         * @return
         */
        private String render() {
            // With align right, pretext "Total", value "100" and only newline set, the line is a
            // space, "Total ", "100" and CRLF, giving " Total 100\r\n".
            String _line = "";

            if (!isValid())
                return "";

            if (isolated)
                _line += RN;

            if (input) {
                // Add newline before underline.
                _line += RN;

                // Underline length matches value: value "1234" gives "____"; with right or mid
                // align a leading space is added, matching the space the value line itself gets
                // below.
                String _underline = new String(new char[value.length()]).replace('\0', '_');

                boolean _noAlign = !align.equalsIgnoreCase("right") && !align.equalsIgnoreCase("mid");
                // Instead of alignment - add space...
                String _space = (_noAlign ? "" : " ");

                _line += _space + _underline + RN;
            }

            // Right or mid align - add space.
            if (align.equalsIgnoreCase("right") || align.equalsIgnoreCase("mid"))
                _line += " ";

            // Pre-text is specified?
            if (!pretext.isEmpty())
                _line += pretext.trim() + " ";

            // Value must exist...
            _line += value;

            // Post-text is specified?
            if (!posttext.isEmpty())
                _line += " " + posttext.trim();

            // Without newline the next part continues on the same line, so consecutive parts join
            // directly.
            if (newline)
                _line += RN;

            if (isolated)
                _line += RN;

            return _line;
        }
    }

    /**
     * Получение строки из JSON
     * @param _json - JSON
     * @param _name - имя параметра
     * @return
     */
    private String getJsonString(JSONObject _json, String _name) {
        // Any lookup failure, including a missing key, yields an empty string so callers never see
        // the exception.
        try {
            return _json.getString(_name);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Получения числа из JSON
     * @param _json - JSON
     * @param _name - имя параметра
     * @return
     */
    private int getJsonInt(JSONObject _json, String _name) {
        // Missing or non-numeric values give 0.
        try {
            return _json.getInt(_name);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     *
     * @param _json - JSON
     * @param _name - имя параметра
     * @return
     */
    private boolean getJsonBoolean(JSONObject _json, String _name) {
        // Absent flags read as false, so a slip part turns on only the options it names.
        try {
            return _json.getBoolean(_name);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The detail goes only to the log; callers get the generic text, which contains Cyrillic
     * letters and so passes retError unchanged.
     */
    private void _makeException(String comment) throws Exception {
        Logger.out("Make Exception: " + comment);
        throw new Exception("Внутренняя ошибка");
    }

    /**
     * Each byte becomes two uppercase hex digits with no separator; {0x0A, (byte)0xFF} gives
     * "0AFF", because the formatter prints a negative Byte as its unsigned value.
     */
    public static String toHexString(byte[] _bytes) {
        StringBuilder _builder = new StringBuilder();
        for (int i = 0; i < _bytes.length; i++) {
            _builder.append(String.format("%02X", _bytes[i]));
        }
        return _builder.toString();
    }

    private void _clearError() {
        _error = "";
    }

    /**
     * Replaces the whole result array with one entry and reports success; open() and DeviceTest
     * use it.
     */
    private Boolean ret1String(String _res) {
        _strResult = new String[1];
        _strResult[0] = _res;
        Logger.out("ret1String: " + _strResult[0]);
        return true;
    }

    /**
     * Keeps the message only if, upper-cased, it contains a letter in the range А to Я; messages
     * without such a letter, such as socket errors, become the generic internal error text. Always
     * returns false so callers can return its result directly.
     */
    private Boolean retError(String error) {
        Logger.out("retError: " + error);

        Pattern _pattern = Pattern.compile("[А-Я]");
        Matcher _matcher = _pattern.matcher(error.toUpperCase());

        if (_matcher.find()) {
            _error = error;
        } else {
            // Messages without Cyrillic text are replaced with a generic one
            _error = "Внутренняя ошибка";
        }

        return false;
    }

    /**
     * Keeps the detail only in the log and always stores the generic text, whatever language the
     * message was in.
     */
    private Boolean retInternalError(String error) {
        Logger.out("retInternalError: " + error);

        _error = "Внутренняя ошибка";

        return false;
    }

    /**
     *База данных
     */
    private class Database {
        // Full path & filename for master database
        final String _dbName = Environment.getExternalStorageDirectory().
                getAbsoluteFile() + File.separator + "DorraTixBase.db";

        private SQLiteDatabase _db;     // The database itself
        private String _stringRes;      // Latest string result if _getString() is called
        /**
         * One cursor shared by every query: _start closes the previous one before opening the
         * next, so only one result set can be read at a time.
         */
        private Cursor _cursor;         // Query cursor
        private String _dbError;        // Latest database error (string)

        // Open or create and open database
        public boolean open() {
            try {
                // Opens the file at the external storage path, or creates it; a failure stores the
                // exception text in _dbError and returns false.
                _db = SQLiteDatabase.openOrCreateDatabase(_dbName,null);
            }
            catch (Exception ex) {
                _dbError = ex.toString();
                return false;
            }

            if (_db == null)
                return false;

            if (!_db.isOpen())
                return false;

            return true;
        }

        public boolean close() {
            // Returns false when never opened or already closed, true only when this call closed
            // it.
            if (_db == null)
                return false;

            if (!_db.isOpen()) {
                return false;
            }

            _db.close();
            return true;
        }

        public boolean createTable(String _table, String _cols) {
            // First, if table exist - delete
            if (existTable(_table)) deleteTable(_table);

            // Column definitions are inserted as given: table tickets with cols "id INTEGER, ern
            // TEXT" gives CREATE TABLE tickets(id INTEGER, ern TEXT), after any existing table of
            // that name has been dropped with its data.
            String _str = "CREATE TABLE " + _table + "(" + _cols + ")";

            return _run(_str);
        }

        public boolean createIndex(String _table, String _column) {
            // Add check for existence of table
            if (_table.isEmpty()) return false;

            // Index name is column, _index_, table: column ern on table tickets gives
            // ern_index_tickets.
            String _str = "CREATE INDEX '" + _column + "_index_" + _table + "' ON " + _table + " (" + _column + ")";

            return _run(_str);
        }

        public boolean existIndex(String _table, String _column) {
            // Add check for existence of table
            if (_table.isEmpty()) return false;

            // Looks up the index under the same name pattern createIndex builds.
            String _str = "select * from sqlite_master where type='index' and name='" + _column + "_index_" + _table + "'";

            // _start returns false when sqlite_master has no matching row, so a missing index
            // answers false.
            if (!_start(_str)) return false;

            if (_cursor.getString(0).isEmpty())
                return false;
            else {
                _stop();
                return true;
            }
        }

        public boolean deleteTable(String _table) {
            if (!existTable(_table)) return false;

            return _run("DROP TABLE " + _table);
        }

        public boolean existTable(String _table) {
            // Add check for existence of table
            if (_table.isEmpty())
                return false;

            // Each existing table has a sqlite_master row with type table and its name.
            String _str = "select * from sqlite_master where type='table' and name='" + _table + "'";

            if (!_start(_str))
                return false;

            // Column 0 of a sqlite_master row is its type; a non-empty value means the table
            // exists, and only then is the cursor closed here.
            if (!_getString(0))
                return false;

            if (_stringRes.isEmpty())
                return false;
            else {
                _stop();
                return true;
            }
        }

        private void _clearErrorDb() {
            _dbError = "";
        }

        /**
         * Reads every column of the cursor's current row as strings in column order without moving
         * the cursor; columns that cannot be read as strings are skipped, so the list may be
         * shorter than the column count.
         */
        public ArrayList<String> read() {
            ArrayList<String> _result = new ArrayList<String>();

            if (_cursor == null)
                return _result;
            int _count = _cursor.getColumnCount();
            if (_count == 0) {
                _stop();
                return _result;
            }

            for (int _i = 0; _i < _count; ++_i) {
                if (_getString(_i))
                    _result.add(_stringRes);
            }

            return _result;
        }

        /**
         * _stringRes is reset before the checks so a failed read never leaves the previous value
         * behind.
         */
        private boolean _getString(int _index) {
            _stringRes = "";

            if (!_testCursor(_index))
                return false;

            try {
                _stringRes = _cursor.getString(_index);
            } catch (Exception ex) {
                return false;
            }

            return true;
        }

        /**
         * Only SQLException is caught, and its text goes into _dbError.
         */
        private boolean _run(String _sql) {
            _clearErrorDb();
            try {
                _db.execSQL(_sql);
                return true;
            }
            catch (SQLException ex) {
                _dbError = ex.toString();
                return false;
            }
        }

        /**
         * Начало
         * @param _sql
         * @return
         */
        private boolean _start(String _sql) {
            // Returns true only when the query has at least one row, leaving the cursor on that
            // first row for read() and _getString.
            _clearErrorDb();

            if (_cursor != null && !_cursor.isClosed())
                _cursor.close();

            _cursor = _db.rawQuery(_sql, null);
            if(_cursor == null) {
                return false;
            }

            if(!_cursor.moveToFirst()) {
                return false;
            }
            return true;
        }

        /**
         * Следующий
         * @return
         */
        private boolean _next() {
            // Moves to the next row; false at the end or when no cursor is open.
            if (!_testCursor())
                return false;

            return _cursor.moveToNext();
        }

        /**
         * Стоп
         * @return
         */
        private boolean _stop() {
            if (!_testCursor())
                return false;
            _cursor.close();
            return true;
        }

        /**
         * Checks that the cursor is open and that the index is below its column count.
         */
        private boolean _testCursor(int index) {
            if (!_testCursor())
                return false;

            if (index >= _cursor.getColumnCount())
                return false;

            return true;
        }

        private boolean _testCursor() {
            if (_cursor == null)
                return false;
            return(!_cursor.isClosed());
        }

        /**
         * runSql executes statements without results; startSql runs a query and leaves its first
         * row ready for read().
         */
        public boolean startSql(String _sql) {
            return _start(_sql);
        }

        public boolean runSql(String _sql) {
            return _run(_sql);
        }
    }

    Database payDb;

}
