package com.obrito.signagelib;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ProgressBar;
import com.bravivex.lib.Base64;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.Chattext;
import com.bravivex.lib.DSolatCalc;
import com.bravivex.lib.JSONfunctions;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Calendar;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnceServiceCore extends BaseService {

    static PlugginManager plugginManager;

    private boolean reconnect;

    /**
     * Accepts a file only if its canonical path lies strictly below <path>/uploads. Canonical
     * paths resolve "..", so a fileloc such as "/../x" is rejected. The uploads directory itself
     * fails the test because of the trailing separator. Any IOException while resolving counts as
     * outside.
     */
    private static boolean isInsideUploads(File path, File file) {
        try {
            String basePath = new File(path, "uploads").getCanonicalPath();
            // The appended separator stops a sibling such as "uploads2/x" from matching the
            // "uploads" prefix.
            return file.getCanonicalPath().startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs one request and reply exchange with the server over a SocketChannel. With listen_thread
     * set, it instead holds the long-lived socket and hands reading to readIncomingMessages(). The
     * caller must set the public fields before run(), and IPAddress must not be null.
     */
    public class ListenClientThread implements Runnable {

        public Selector readSelector = null;
        public Selector connectSelector = null;
        public int TcpPort = 0;
        public String IPAddress;
        public long ThreadID;
        public Chattext LocalCht;
        public int process_id;
        public boolean bcommand;
        public boolean init;
        public boolean listen_block;
        public String TAG = "CALLBUTTON";
        boolean original_connected = false;
        boolean encode_fromid = false;
        private boolean proceed;
        boolean ret_process_id = false;
        int CountChatItem = 0;
        public boolean listen_thread = false;
        public boolean sameidconnected;
        private ByteBuffer writeBuffer;
        private ByteBuffer readBuffer;
        private CharsetDecoder asciiDecoder;
        private SocketChannel sChannel;

        @Override
        public void run() {


            try {

                // Only the listening thread owns the selectors and the shared listenSocket. It
                // closes any previous ones first, so a restart does not leave the old channel
                // registered.
                if (listen_thread) {

                    if (readSelector != null) {

                        readSelector.close();
                        readSelector = null;
                        SignageApplication.listenSocket.close();
                    }

                    if (null == readSelector)
                        readSelector = Selector.open();

                    if (connectSelector != null) {

                        connectSelector.close();
                        connectSelector = null;
                    }

                    if (null == connectSelector)
                        connectSelector = Selector.open();

                    if (SignageApplication.reconnect == false) {
                        sendEmptyMessage(101);
                    }
                    SignageApplication.disconnected = false;
                }

                // Keeps the connected flag as it was on entry, so the blocking path can put it
                // back after a failed connect.
                original_connected = SignageApplication.connected;
                writeBuffer = ByteBuffer.allocateDirect(4096);
                readBuffer = ByteBuffer.allocateDirect(4096);
                asciiDecoder = Charset.forName("US-ASCII").newDecoder();


                try {

                    // An address taken from InetAddress.toString() starts with '/'. It is stripped
                    // here so the resolver gets a plain host or IP. A one-character string is left
                    // as it is.
                    if (IPAddress.length() > 1) {
                        if (IPAddress.charAt(0) == '/') {
                            IPAddress = IPAddress.substring(1);
                        }
                    }

                    Log.d(TAG, "Connecting..." + IPAddress + " Thread=" + String.valueOf(ThreadID));

                    InetSocketAddress serverAddr = new InetSocketAddress(IPAddress, TcpPort);

                    sChannel = SocketChannel.open();

                    // Clears the shared connected flag and publishes this channel before
                    // connecting, so other code closes this socket on the next restart.
                    if (listen_thread) {
                        SignageApplication.connected = false;
                        SignageApplication.listenSocket = sChannel;
                        sChannel.socket().setKeepAlive(true);
                    }

                    if (listen_thread) {

                        // The listening socket is non-blocking and registered for both connect and
                        // read readiness. Command sockets stay blocking, so the plain read loop
                        // below can wait on read().
                        sChannel.configureBlocking(false);
                        sChannel.register(connectSelector, SelectionKey.OP_CONNECT);
                        sChannel.register(readSelector, SelectionKey.OP_READ);
                    } else {
                        sChannel.configureBlocking(true);
                    }

                    SignageApplication.connecting = true;
                    SignageApplication.iConnecting = 0;

                    if (listen_thread) {
                        try {
                            // On a non-blocking channel connect() may return before the handshake
                            // finishes. Completion is left to readIncomingMessages().
                            sChannel.connect(serverAddr);
                        } catch (Exception e) {
                            SignageApplication.ErrorString = e.getMessage();
                            Log.d(TAG, SignageApplication.ErrorString);
                            sendEmptyMessage(139);
                            SignageApplication.connected = false;
                            return;
                        }
                    } else {
                        // A blocking connect with a 5000 ms timeout. A failure normally throws, so
                        // the isConnected() check is a second guard before the channel is closed.
                        sChannel.socket().connect(serverAddr, 5000);
                        if ((sChannel.isConnected() == false) && (listen_thread == false || listen_block)) {
                            sChannel.close();
                            Log.d(TAG, "C: Connecting...failed!");
                            if (listen_thread) {
                                if (original_connected == true)
                                    SignageApplication.connected = true;
                            }
                            return;
                        }
                    }

                    SignageApplication.connecting = false;
                    SignageApplication.iConnecting = 0;

                    // The listening thread never reaches the request code below; it returns after
                    // its read loop ends. Disconnected only triggers message 106 if something set
                    // it during reading. When connected is still true on exit, disconnected is set
                    // to true to signal that the link dropped.
                    if (listen_thread) {
                        Log.d(TAG, "readIncomingMessages()");
                        SignageApplication.disconnected = false;
                        readIncomingMessages();
                        Log.d(TAG, "readIncomingMessages() Done! Thread=" + String.valueOf(ThreadID));
                        sChannel.close();

                        if (SignageApplication.disconnected)
                            sendEmptyMessage(106);
                        if (SignageApplication.disconnected)
                            SignageApplication.connected = false;
                        // Another login under the same id ends the session and stops automatic
                        // re-login and the app timer.
                        if (sameidconnected == true) {
                            SignageApplication.connected = false;
                            SignageApplication.auto_login = false;
                            SignageApplication.app_timer_on = false;
                        }
                        SignageApplication.disconnected = false;
                        SignageApplication.connecting = false;
                        if (SignageApplication.connected)
                            SignageApplication.disconnected = true;
                        return;
                    }
                } catch (IOException e) {
                    Log.d(TAG, "C: Connecting...failed:Exception: " + e.getMessage());
                    if (listen_thread) {
                        SignageApplication.connecting = false;
                        sendEmptyMessage(104);
                    }
                    return;
                }

                Log.d(TAG, "Connected to:" + IPAddress);
                if (init)
                    SignageApplication.initializing = true;

                SignageApplication.disconnected = false;

                //Connected to remote server

                String Str1;
                Str1 = "";
                if (LocalCht.Text.length() > 0)
                    Str1 += "TX " + LocalCht.Text + "\r\n";
                Str1 += "CD " + String.valueOf(LocalCht.command_id) + "\r\n";
                if (LocalCht.Fromid.length() > 0) {
                    // When set, the FR line carries the Base64 of UserID, a space, then Fromid.
                    // The space is sent even if Fromid is empty.
                    if (encode_fromid) {
                        // Passes UserID.length() as the byte count. This matches getBytes() only
                        // while each character encodes to one byte.
                        Str1 += "FR " + Base64.encodeBytes(SignageApplication.UserID.getBytes(), 0, SignageApplication.UserID.length()) + " " + LocalCht.Fromid + "\r\n";
                    } else {
                        Str1 += "FR " + LocalCht.Fromid + "\r\n";
                    }
                } else {
                    if (encode_fromid) {
                        Str1 += "FR " + Base64.encodeBytes(SignageApplication.UserID.getBytes(), 0, SignageApplication.UserID.length()) + " \r\n";
                    }
                }

                if (LocalCht.To.length() > 0)
                    Str1 += "TO " + LocalCht.To + "\r\n";
                if (LocalCht.Status > 0)
                    Str1 += "ST " + String.valueOf(LocalCht.Status) + "\r\n";
                if (LocalCht.Mode > 0)
                    Str1 += "MD " + String.valueOf(LocalCht.Mode) + "\r\n";
                if (LocalCht.Room.length() > 0)
                    Str1 += "RM " + LocalCht.Room + "\r\n";
                // The binary payload goes out as SZ with the byte count, then BF lines of at most
                // 60 source bytes each. For example, 150 bytes give chunks of 60, 60 and 30. The
                // buffer is cleared once sent so it is not sent again.
                if (LocalCht.qnumber != null) {
                    int fsize;
                    fsize = LocalCht.qnumber.length;
                    int i = 0;
                    Str1 += "SZ " + String.valueOf(fsize) + "\r\n";

                    // Even a zero-length array sends one BF line with an empty chunk, because the
                    // break test comes after the first append.
                    for (; ; ) {
                        int chunk_size = Math.min(60, fsize - i);

                        Str1 += "BF " + Base64.encodeBytes(LocalCht.qnumber, i, chunk_size) + "\r\n";
                        i += chunk_size;
                        if (i >= fsize)
                            break;
                    }

                    LocalCht.qnumber = null;
                }

                Str1 += ".\r\n";
                Str1 += "..\r\n";
                sendMessage(sChannel, Str1);
                readBuffer.clear();
                // Holds the decoded bytes that are not yet used. Replies can split across reads,
                // so blocks are only taken once their terminator has arrived.
                StringBuffer sb = new StringBuffer();
                Chattext CS;
                CS = new Chattext("");
                // set once the first reply block after "proceed" has been handled
                boolean proceedBreak = false;

                while (true) {
                    if (sChannel.read(readBuffer) == -1) {
                        Log.d(TAG, "no more data break, balance len=" + String.valueOf(sb.length()));
                        break;
                    }

                    readBuffer.flip();
                    sb.append(asciiDecoder.decode(readBuffer).toString());

                    String inputStr = sb.toString();
                    boolean skip = false;

                    while (true) {

                        int iStatus = 0;

                        // A lone ".." at the front ends the reply. The caller gets one result
                        // through sendAMessage at most, guarded by ret_process_id.
                        if (inputStr.indexOf("..\r\n") == 0) {
                            if (ret_process_id == false) {
                                SignageApplication.on_receiving_data = false;
                                sendAMessage(CS, process_id);
                                ret_process_id = true;
                            }

                            sb.delete(0, 4);

                            Log.d("CB", "found dot dot \r\n, break balance len=" + String.valueOf(sb.length()));
                            inputStr = sb.toString();

                            break;
                        }

                        // Only four characters are deleted, so the following "..\r\n" is left in
                        // sb. If little else remains, skip makes the code after the inner loop
                        // treat the reply as finished.
                        if (inputStr.indexOf("\r\n..\r\n") == 0) {
                            if (ret_process_id == false) {
                                SignageApplication.on_receiving_data = false;
                                sendAMessage(CS, process_id);
                                ret_process_id = true;
                            }
                            sb.delete(0, 4);

                            inputStr = sb.toString();
                            Log.d(TAG, "!FOUND double dots!" + " before proceed=" + String.valueOf(sb.length()));

                            if (sb.length() <= 2) {
                                skip = true;
                                break;
                            }
                        }


                        // Drops a record separator left over from the previous block, because
                        // blocks are consumed only up to their leading "\r\n.".
                        if (inputStr.indexOf(".\r\n") == 0) {
                            sb.delete(0, 3);

                            inputStr = sb.toString();

                            if (sb.length() == 0) {
                                break;
                            }
                            Log.d(TAG, "found dot \r\n, break balance len=" + String.valueOf(sb.length()));
                        }


                        int iEnd;
                        iEnd = inputStr.indexOf("\r\n.\r\n");

                        // A full block ends with "\r\n.\r\n". Removing iEnd + 3 characters keeps
                        // the trailing ".\r\n", and the check above strips it on the next pass.
                        if (iEnd >= 0) {

                            // block up to and including its "\r\n.\r\n" terminator
                            inputStr = inputStr.substring(0, iEnd + 5);

                            if (process_id == 134)
                                Log.d(TAG, String.valueOf(CountChatItem));

                            CS.Init(inputStr);

                            iStatus = CS.FillNext();

                            // FillNext() returning 1 means a record was parsed. Other values are
                            // only logged, and the block is still discarded.
                            if (iStatus == 1) {


                                CountChatItem++;

                                if (bcommand) {

                                    // For command 124, a non-empty reply text is taken as a
                                    // successful login.
                                    if (process_id == 124) {
                                        if (CS.Text.length() > 0)
                                            SignageApplication.loginok = true;
                                        else
                                            SignageApplication.loginok = false;
                                    }

                                    ret_process_id = true;

                                    SignageApplication.SharedChattext.Fromid = CS.Fromid;
                                    SignageApplication.SharedChattext.Room = CS.Room;
                                    SignageApplication.SharedChattext.Status = CS.Status;
                                    SignageApplication.SharedChattext.Mode = CS.Mode;
                                    SignageApplication.SharedChattext.To = CS.To;
                                    SignageApplication.SharedChattext.Text = CS.Text;
                                    SignageApplication.SharedChattext.command_id = CS.command_id;

                                    Log.d(TAG, "count=" + String.valueOf(CountChatItem) + " process_id=" + String.valueOf(process_id) + " size=" + String.valueOf(CS.Size) + " status=" + String.valueOf(CS.Status) + " id=" + String.valueOf(CS.command_id));

                                    // A positive status together with encoded Fromid means more
                                    // data will follow. Those records go to FilterCommand, and the
                                    // caller is not notified yet.
                                    if (CS.Status > 0) {

                                        if (encode_fromid)
                                            SignageApplication.on_receiving_data = true;
                                        else
                                            SignageApplication.on_receiving_data = false;
                                    } else
                                        SignageApplication.on_receiving_data = false;

                                    if (SignageApplication.on_receiving_data == false) {
                                        sendAMessage(CS, process_id);
                                    } else
                                        FilterCommand(CS, true);
                                }

                                // The first record with status 1 in an init exchange starts the
                                // session. To becomes the display id, and Text, if present,
                                // becomes the terminal id. Fromid holds space-separated tokens:
                                // token 2 above zero enables "next", and token 3 is the access
                                // right. A token that is not numeric throws and ends the thread
                                // through the outer catch.
                                if (init && proceed == false) {
                                    Log.d(TAG, "init=true " + inputStr);
                                    if (CS.Status == 1) {
                                        proceed = true;
                                        SignageApplication.DisplayID = CS.To;
                                        if (CS.Text.length() > 0) {
                                            SignageApplication.TerminalID = CS.Text;
                                        }

                                        Log.d(TAG, "fromid=" + CS.Fromid);
                                        StringTokenizer st2 = new StringTokenizer(CS.Fromid);
                                        int i = 0;
                                        while (st2.hasMoreElements()) {
                                            String w2 = (String) st2.nextElement();
                                            i++;
                                            Log.d(TAG, "Token=" + String.valueOf(i) + " " + w2);

                                            if (i == 2) {
                                                int access_right = Integer.parseInt(w2);
                                                if (access_right > 0)
                                                    SignageApplication.enabled_next = true;
                                                else
                                                    SignageApplication.enabled_next = false;
                                            }
                                            if (i == 3) {
                                                SignageApplication.access_right = Integer.parseInt(w2);
                                            }
                                        }

                                        Log.d(TAG, "message handler0.2!");
                                        sendAMessage(CS, 998);
                                    }
                                }

                            } else {
                                Log.d(TAG, "ret=0");
                            }

                            sb.delete(0, iEnd + 3);
                            inputStr = sb.toString();

                            if (process_id == 134)
                                Log.d(TAG, "3.134=" + inputStr);

                            // After proceed the loop stops once, so the remaining stream is
                            // handled by the second loop below, where every record goes to
                            // FilterCommand.
                            if (proceed && !proceedBreak) {
                                proceedBreak = true;
                                break;
                            }

                        } else {
                            break;
                        }
                    }

                    // When skip was set, iEnd is -1, so delete(0, 5) removes the ".." line left
                    // above.
                    int iEnd = inputStr.indexOf("\r\n..\r\n");
                    if ((iEnd >= 0) || skip) {

                        Log.d(TAG, "!FOUND double dots!");

                        if (encode_fromid == false) {
                            sb.delete(0, iEnd + 6);
                            inputStr = sb.toString();

                            Log.d(TAG, "1.Double dots, break");
                            break;
                        }

                        // With encode_fromid, a reply with status 0 ends the read. Otherwise
                        // reading goes on past the ".." for the pushed data.
                        if (CS.Status == 0) {
                            sb.delete(0, iEnd + 6);
                            inputStr = sb.toString();

                            Log.d(TAG, "Status=0, break");
                            break;
                        }

                        sb.delete(0, iEnd + 6);
                        inputStr = sb.toString();
                    }

                    readBuffer.clear();
                }

                // Drains the pushed records until a "\r\n..\r\n" appears or the server closes. It
                // then answers with the same terminator so the server knows the client is done.
                if (proceed) {
                    readBuffer.clear();

                    while (sChannel.read(readBuffer) != -1) {

                        readBuffer.flip();
                        sb.append(asciiDecoder.decode(readBuffer).toString());
                        String inputStr = sb.toString();


                        while (true) {

                            int iEnd;
                            iEnd = inputStr.indexOf("\r\n.\r\n");

                            if (iEnd >= 0) {
                                // block up to and including its "\r\n.\r\n" terminator
                                inputStr = inputStr.substring(0, iEnd + 5);
                                CS.Init(inputStr);

                                while (CS.FillNext() == 1) {
                                    FilterCommand(CS, true);
                                }

                                sb.delete(0, iEnd + 3);
                                inputStr = sb.toString();

                            } else {
                                break;
                            }
                        }

                        int iEnd = inputStr.indexOf("\r\n..\r\n");

                        if (iEnd != -1) {
                            break;
                        }

                        readBuffer.clear();

                    }
                    sendMessage(sChannel, ".\r\n..\r\n");

                    // Init exchanges report message 107 after the pushed data and 102 in every
                    // case. Command exchanges that never produced a result still send one here, so
                    // the caller is always answered.
                    if (init)
                        sendAMessage(CS, 107);
                }

                if (init)
                    sendAMessage(CS, 102);

                if ((ret_process_id == false) && (bcommand)) {
                    sendAMessage(CS, process_id);
                    ret_process_id = true;
                }

                sChannel.close();
                Log.d(TAG, "SOCKET CLOSE id=" + String.valueOf(process_id));

            } catch (IOException e) {
                Log.d(TAG, e.getMessage() + " id=" + String.valueOf(process_id));

            } catch (Exception e) {
                Log.e(TAG, "Error", e);
                SignageApplication.connected = false;
            }
        }

    }

    /**
     * Downloads the month lengths of the current Hijri month for the stored country code. Each
     * returned "offset_symbol" is saved as "<year>_<month>_maxday" metadata in the "hijri" group.
     */
    class refreshHijriCalendar extends AsyncTask<Context, ProgressBar, JSONArray> {
        Boolean cancelTask;
        protected String download_svr = null;
        protected String countrycode = "MY";

        refreshHijriCalendar() {

            cancelTask = true;
            SharedPreferences mPrefs;

            mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            countrycode = mPrefs.getString("countrycode", "MY");
            download_svr = "https://www.hijri-data.example/";
        }

        @Override
        protected JSONArray doInBackground(Context... params) {

            DSolatCalc calc = new DSolatCalc(mOpenHelper.mContext);
            calc.reloadOffset();
            calc.hijri_date = "";
            calc.JakimIsyak = "";
            calc.cal = Calendar.getInstance();
            // A fixed latitude, longitude and GMT+8 are used only to work out today's Hijri year
            // and month (h_y and h_m), which go into the query.
            calc.calc_GLT = 13.75;
            calc.calc_GBT = 100.5167;
            calc.GMT = +8.0;
            calc.ignored_timed = true;
            calc.do_hijri_calc = true;
            calc.format24hr = true;
            calc.TAG = "hijri.calc";
            calc.offset_second = 0;

            Calendar c = Calendar.getInstance();

            int iJSYear = c.get(Calendar.YEAR);
            int iJSMonth = (c.get(Calendar.MONTH) + 1);
            int iJSDay = (c.get(Calendar.DATE));

            calc.CalcSolatTime(true, mOpenHelper.mContext, iJSYear, iJSMonth, iJSDay, "hijri.calc", true);


            String download_link = download_svr + "actif_functions.php?id=2002&country_code=" + countrycode +
                    "&year=" + calc.h_y + "&month=" + calc.h_m;

            JSONArray jArray = JSONfunctions.getJSONfromURL(download_link);

            Log.d("onceServiceCore", "hijri.calendar: link:" + download_link);

            return jArray;
        }

        @Override
        protected void onPostExecute(JSONArray jarray) {

            try {
                if (jarray != null) {
                    if (jarray.length() > 0) {

                        for (int i = 0; i < jarray.length(); i++) {

                            JSONObject obj = jarray.getJSONObject(i);
                            String offset_symbol = "";

                            offset_symbol = obj.optString("offset_symbol");

                            Log.d("hijri.calendar", obj.toString());

                            String h_year = obj.optString("year");
                            String h_month = obj.optString("month");
                            String h_max_day = offset_symbol;

                            mOpenHelper.save_meta_data("hijri", h_year + "_" + h_month + "_maxday", h_max_day);

                        }

                    }
                    // The update broadcast fires for any non-null reply, including an empty array.
                    Intent intent = new Intent("SERVICE_UPDATE");
                    intent.putExtra("update_type", 200);
                    sendBroadcast(intent);

                }
            } catch (JSONException e) {
                Log.d("onceServiceCore", "main_calc:" + e.getMessage());
            }
        }

        /**
         * Clears the cancelTask flag; the shown tasks never read it.
         */
        protected void stopIt() {
            cancelTask = false;
        }
    }

    class refreshQOS extends AsyncTask<Context, ProgressBar, JSONArray> {
        Boolean cancelTask = true;

        @Override
        protected JSONArray doInBackground(Context... params) {

            JSONArray jArray = null;

            String download_link;

            // With ward_info set, the query asks for bed-info files for this display. Otherwise it
            // asks for the QOS profile of plugginManager.qosid.
            if (plugginManager.ward_info) {
                download_link = "http://" + SignageApplication.serverIpAddress + "/actif/actif_functions.php?id=2601&displayid=" +
                        SignageApplication.UserID;


                Log.d("onceServiceCore", "bed_info:" + download_link);

            } else {
                download_link = "http://" + SignageApplication.serverIpAddress + "/actif/actif_functions.php?id=2600&userid=" +
                        plugginManager.qosid + "&ward_info=" + plugginManager.ward_info + "&displayid=" + SignageApplication.get_userid();

                Log.d("onceServiceCore", "qos_mode:" + download_link);

            }

            jArray = JSONfunctions.getJSONfromURL(download_link);

            return jArray;
        }

        @Override
        protected void onPostExecute(JSONArray jarray) {

            try {
                if (jarray != null) {
                    if (jarray.length() > 0) {

                        JSONObject obj = jarray.getJSONObject(0);
                        if (plugginManager.ward_info) {


                            for (int i = 0; i < jarray.length(); i++) {


                                obj = jarray.getJSONObject(i);
                                // getLong throws if "fsize" is missing. The catch below ends all
                                // handling silently, including the broadcast.
                                long FSize = obj.getLong("fsize");
                                String meta_name = "bed_info_" + obj.optString("doc_code");
                                String download_link = "";
                                String filename = "";
                                String check_name = "bed_info";
                                String fileloc = obj.optString("fileloc");

                                File path = SignageApplication.get_external_path();
                                File exist_file = new File(path, "uploads" + fileloc);

                                // Downloads only files that resolve inside uploads and are not yet
                                // on disk. The broadcast still sends the whole array so the
                                // receiver can use files that are already present.
                                if (isInsideUploads(path, exist_file) && !exist_file.exists()) {

                                    download_link = "http://" + SignageApplication.serverIpAddress + fileloc;

                                    filename = fileloc;

                                    plugginManager.fileAsync.do_svr_action(check_name, meta_name, download_link, filename, "ward_info", "2017-01-01", false, 2601, FSize);

                                } else
                                    continue;
                            }

                            Intent intent = new Intent("SERVICE_UPDATE");
                            intent.putExtra("update_type", 321);
                            intent.putExtra("ward_info", plugginManager.ward_info);
                            intent.putExtra("jarray", jarray.toString());
                            intent.putExtra("file", "");
                            sendBroadcast(intent);

                        } else {
                            String meta_name = "";
                            String download_link = "";
                            String filename = "";
                            String check_name = "";
                            String meta_value = "";
                            String fileloc = "";

                            // Only the first array element is used in QOS mode. It is saved as
                            // metadata, and then its image is shown if present, or downloaded if
                            // not.
                            if (obj.has("userid")) {
                                check_name = "qos_mode";
                                meta_name = "qos_" + obj.optString("userid");
                                meta_value = obj.toString();
                                mOpenHelper.save_meta_data(check_name, meta_name, meta_value);
                                // A "/" is added so the path joins under "uploads" and matches the
                                // server-relative filename.
                                fileloc = "/" + obj.optString("fileloc");
                                Log.d("onceServiceCore", check_name + ": fileloc:" + fileloc);
                                filename = fileloc;


                                File path = SignageApplication.get_external_path();
                                File exist_file = new File(path, "uploads" + fileloc);

                                if (!isInsideUploads(path, exist_file)) {
                                    Log.d("onceServiceCore", check_name + ": fileloc outside uploads:" + fileloc);
                                } else if (exist_file.exists()) {
                                    plugginManager.get_qos_image(exist_file, obj);
                                } else {
                                    download_link = "http://" + SignageApplication.serverIpAddress + "/" + obj.optString("link");
                                    plugginManager.fileAsync.do_svr_action("qos_sync", meta_name, download_link, filename, "qos_profile", "2017-01-01", false, 2600);
                                }

                                Log.d("onceServiceCore", "qos_mode:" + obj.toString());
                            }
                        }
                    }
                }
            } catch (JSONException e) {

            }
        }

        protected void stopIt() {
            cancelTask = false;
        }
    }

}
