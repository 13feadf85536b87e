package com.obrito.signagelib;

import android.util.Log;
import com.bravivex.lib.BaseService;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class OnceServiceCore extends BaseService {

	private boolean reconnect;
    private long last_time_invoked;
    private double prevtime;

    private void Reconnect() {
        last_time_invoked	= System.currentTimeMillis();

        if(SignageApplication.ListenThread!=null){
            stopThread(SignageApplication.ListenThread);
        }

        SignageApplication.ListenThread		= new ListenClientThread();
        SignageApplication.ListenThread.LocalCht.command_id	= 102;
        SignageApplication.ListenThread.LocalCht.Text		= "/version 1.0.0.0";
        SignageApplication.ListenThread.LocalCht.Fromid		= SignageApplication.UserID;
        SignageApplication.ListenThread.listen_thread=true;
        SignageApplication.reconnect=true;
        SignageApplication.ListenThread.listen_block=false;
        SignageApplication.ListenThread.IPAddress=SignageApplication.serverIpAddress;
        startThread(SignageApplication.ListenThread);
    }
    // reverses the order of the byte pairs in a hex string
    public static String reverseHex(String hexvar) {
        int i = hexvar.length();
        String item="";
        while(i>0) {
            int end=i-2;

            item+=hexvar.substring(end,i);
            i=i-2;
        }
        return item;

    }

    private String getDoubleAsHexString(double v) {
        return Long.toHexString(Double.doubleToRawLongBits(v));
    }

    // sends prevtime as whole part, fractional part and byte-reversed raw double bits
    private void CheckAlive()
    {
        if(SignageApplication.ListenThread!=null) {
            Calendar calendar = Calendar.getInstance();

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DATE);

            long val1 = (long) prevtime;

            long val2 = (long) ((prevtime - val1) * 1000000000000L);

            String hex = getDoubleAsHexString(prevtime);
            if(hex.length()==15){
                hex=hex+"0";
            }
            if(hex.length()==0){
                hex="0000000000000000";
            }
            if(hex.equals("0")){
                hex="0000000000000000";
            }
            String s3= reverseHex(hex);
            Log.d("onceServiceCore", "check_alive: alive prevtime:" +prevtime+"val2:"+ val2+" hex:"+hex+" s3:"+s3);
            ListenClientThread lct = new ListenClientThread();
            lct.TAG = "check_alive";
            lct.LocalCht.command_id = 450;

            lct.LocalCht.Text = "/alive " + s3;

            lct.LocalCht.Fromid = SignageApplication.UserID;
            lct.LocalCht.To = Long.toString(val1);
            lct.LocalCht.Room = Long.toString(val2);
            lct.bcommand = true;
            lct.encode_fromid=true;
            SignageApplication.check_alive=true;
            SignageApplication.ListenThread.iAlive = 0;
            lct.IPAddress=SignageApplication.serverIpAddress;
            lct.process_id=134;
            Thread t1 = new Thread(lct);
            lct.ThreadID = t1.getId();
            t1.start();
        }

    }
    //encode md5 from string
    public static String getMd5Hash(String pass){
        MessageDigest m;
        try {
            m = MessageDigest.getInstance("MD5");
            String hash = new BigInteger(1, m.digest(pass.getBytes())).toString(16);
            while (hash.length()<32) {
                hash = "0"+hash; // pad the display value
            }
            return hash;
        } catch (NoSuchAlgorithmException e) {
            Log.e("error","MD5:"+e.getMessage());
        }
        return null;
    }

    //submit a login request
    public void Login(){
        last_time_invoked=System.currentTimeMillis();

        ListenClientThread lct		= new ListenClientThread();
        lct.LocalCht.command_id		= 5;
        lct.LocalCht.Text			= getMd5Hash(SignageApplication.Password);
        lct.LocalCht.Fromid			= SignageApplication.UserID;
        lct.bcommand=true;
        lct.IPAddress=SignageApplication.serverIpAddress;
        lct.process_id=124;
        Thread t1 = new Thread(lct);
        lct.ThreadID=t1.getId();
        t1.start();
    }
}
