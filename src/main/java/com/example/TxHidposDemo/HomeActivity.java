/*
 * Drives a barcode scanner through TxScanner and shows its results on screen. onCreate builds the
 * views, wraps myHandler in the scanner, registers a connection-state callback and a decode
 * callback, then initializes the scanner. Both callbacks and the start/stop workers report only
 * through ScanMsg, which posts a Message to myHandler so the TextViews are updated on the
 * handler's thread. Start and stop run on fresh threads and are serialized by a shared
 * ReentrantLock. Back or Home shuts the scanner down and ends the process.
 */
package com.example.TxHidposDemo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tool.TxScanner;

import java.util.concurrent.locks.ReentrantLock;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class HomeActivity extends Activity {

	public static final int TS_MSG_INFO = 1; //文字提示
	public static final int TS_MSG_COMM_STATE = 2; //USB状态
	public static final int TS_MSG_DECODE_DATA = 3; //扫码数据
	public static final String TAG = "TSD ";

	/**
	 * Static scan counter, incremented by the decode callback, which sends each scan's number with
	 * its message.
	 */
	static int uiDecodeCnt = 0;

	TextView cTextDecode;
	TextView cTextInfo;
	TextView cTextState;
	TextView cTextVer;

	private TxScanner cTxScanner; //扫描模块

	Button start;
	Button stop;

	// 创建锁对象
	private ReentrantLock lock = new ReentrantLock();  //可重复锁

	public boolean BusyFlag = false;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * handleMessage runs there and may touch views.
	 */
	Handler myHandler = new Handler(){
		public void handleMessage(Message msg) {
		   switch (msg.what) { //消息处理

		   		case TS_MSG_DECODE_DATA:  //某条码可能有条码类型

	   			    int iType = msg.arg1;
		            String stDecodeData = (String) msg.obj; //详细数据

		            // The count is the scan's own number, sent in arg2. For example, a third scan of
		            // type 5 carrying "ABC" shows "[3][5]长度:3,数据:" then ABC on the next line.
		            cTextDecode.setText("[" + msg.arg2 + "][" + iType +"]长度:" + stDecodeData.length() + ",数据:\r\n"+stDecodeData); //更新扫码内容

		            break;

		        case TS_MSG_INFO:  //提示消息
		            String stInfo = (String) msg.obj;
		            cTextInfo.setText(stInfo);//状态提示
		            break;

		        case TS_MSG_COMM_STATE: //设备连接断开消息

		        	String stState = (String) msg.obj;
		            cTextState.setText(stState);//状态提示
		            break;
		   }
       }
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		// 1 界面加载
		cTextDecode=(TextView) findViewById(R.id.device_decode); //条码信息
        cTextInfo=(TextView) findViewById(R.id.device_info); //消息提示
        cTextVer=(TextView) findViewById(R.id.device_version); //版本号
        cTextState = (TextView)findViewById(R.id.device_state); //状态提示

        start=(Button)findViewById(R.id.start_scan);
        stop=(Button)findViewById(R.id.stop_scan);

        // The scanner receives the same handler that ScanMsg posts to.
        cTxScanner=new TxScanner(this, myHandler);

	    //事件回调通知-设备插入或拔出
	   	TxScanner.TsCommStateCbFun fTsCommStateCbFun=new TxScanner.TsCommStateCbFun() {
	           @Override
	           public int tx_sanner_comm_state_cb_fun(byte ucState)
	           {
	             System.out.printf("USB状态=%d\r\n", ucState);
	             // Only state 1 counts as connected; every other value is reported as
	             // disconnected.
	             if(ucState==1)
	             {
	                ScanMsg(TS_MSG_COMM_STATE, 0, 0, "连接成功" );
	             }
	             else
	             {
	                ScanMsg(TS_MSG_COMM_STATE, 0, 0, "断开连接");
	             }
	             return 0;
	           }
	    };

		//事件回调通知-扫码通知
	   	TxScanner.TsDecodeDataCbFun fTsDecodeDataCbFun=new TxScanner.TsDecodeDataCbFun() {

	           @Override
	           public int tx_sanner_decode_data_cb_fun(byte ucCodeType, byte[] pBuf, int uiBufLen) {
	           	// Copies exactly uiBufLen bytes, so the string never includes buffer contents past
	           	// the reported length. A length larger than pBuf makes arraycopy throw.
	           	byte[] decode = new byte[uiBufLen];
	           	System.arraycopy(pBuf, 0, decode, 0, uiBufLen);

	           	uiDecodeCnt++;

	 	       	// The code type arrives in arg1, the scan's number in arg2, and the bytes are
	 	       	// decoded with the platform default charset.
	 	       	ScanMsg(TS_MSG_DECODE_DATA, ucCodeType, uiDecodeCnt, new String(decode));
				System.out.printf("[%03d][%02d]len:%d, buf:", uiDecodeCnt,ucCodeType,uiBufLen);

	           	return 0;
	           }
	    };

	    cTextVer.setText("版本:" + cTxScanner.tx_scanner_get_version() + " [" + cTxScanner.tx_scanner_get_product_type() + "]");
	    // Both callbacks are registered before tx_scanner_init, so events raised during
	    // initialization already have a receiver.
	    cTxScanner.tx_scanner_state_fun_register(fTsCommStateCbFun);
	    cTxScanner.tx_scanner_get_data_fun_register(fTsDecodeDataCbFun);

	    cTxScanner.tx_scanner_init();

	    start.setOnClickListener(new View.OnClickListener() {
	    	@Override
	         public void onClick(View v) {

	    		//开启读码
				new Thread(new StartDecodeRunnable()).start();
	    	}

	    });

	    stop.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {

				//结束读码
	    		new Thread(new StopDecodeRunnable()).start();
	    	}

	    });

	}

	/**
	 * All status and data reach the screen only through this path; arg2 is 0 at every call site
	 * but the decode callback's, which passes the scan's number.
	 */
	private void ScanMsg(int mode, int type, int status, Object value){

		Message msg = new Message();
		msg.what = mode;
		msg.arg1 = type;
		msg.arg2 = status;
		msg.obj = value;
		myHandler.sendMessage(msg);//发送消息
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME){

			try {
				// The scanner is released before System.exit terminates the process.
				cTxScanner.tx_scanner_deinit();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			System.exit(0);
		}

		// Returning false leaves the key event unconsumed.
		return false;
	}

	private class StartDecodeRunnable implements Runnable {

        @Override
        public void run() {
           // Start and stop hold the same lock, so they never overlap even when their buttons are
           // pressed in quick succession.
           lock.lock(); //锁定
           try {
			    int iRet=cTxScanner.tx_scanner_decode_start();
                // Only -1 is treated as failure; any other return value is reported as success.
                if(-1==iRet)
                {
	               	ScanMsg(TS_MSG_INFO, 0, 0, "开始扫码失败");
	            }
                else{

		        ScanMsg(TS_MSG_INFO, 0, 0, "开始扫码成功");
	            }
           } catch (InterruptedException e) {
				e.printStackTrace();
            }

           lock.unlock(); //解锁
       }
    }

	private class StopDecodeRunnable implements Runnable {
        @Override
        public void run() {
           lock.lock(); //锁定

           try {
			   int iRet=cTxScanner.tx_scanner_decode_stop();

               if(-1==iRet)
               {
	               	ScanMsg(TS_MSG_INFO, 0, 0, "结束扫码失败");
	           }
               else
               {
            	  ScanMsg(TS_MSG_INFO, 0, 0, "结束扫码成功");
	           }
            } catch (InterruptedException e) {
				e.printStackTrace();
           }

           lock.unlock(); //解锁
        }
     }

}
