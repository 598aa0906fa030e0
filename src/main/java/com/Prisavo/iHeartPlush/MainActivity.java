/*
 * Hosts the Unity player and gives the game plain public methods for sending and receiving
 * commands over the ComAir audio wrapper, reading the accelerometer, and showing a localized quit
 * dialog. onCreate requests any missing runtime permissions, saves the current music volume,
 * raises the volume to 70% of its maximum, and sets the wrapper's starting modes and properties.
 * onStop and the dialog's YES button both write the saved volume back. get_command reads the
 * wrapper's command field and resets it to -1, so each command is returned once. init_sensor must
 * run before get_GX, get_GY and get_GZ return live values; until then they return 0.
 */
package com.Prisavo.iHeartPlush;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import com.unity3d.player.UnityPlayerActivity;

import tortenia.com.GPLib.ComAirWrapper;
import tortenia.com.GPLib.ComAirWrapper.eAudioDecodeMode;
import tortenia.com.GPLib.ComAirWrapper.eAudioEncodeMode;
import tortenia.com.GPLib.ComAirWrapper.eComAirProperty;
import tortenia.com.GPLib.ComAirWrapper.eComAirPropertyTarget;

/**
 * The activity is its own SensorEventListener, so init_sensor and destroy_sensor register and
 * unregister this object as the accelerometer listener.
 */
@SuppressLint("NewApi")
public class MainActivity extends UnityPlayerActivity implements SensorEventListener{

	public static final int SHOW_ALERT_DIALOG = 0;
	/**
	 * Set by show_dialog to the activity passed in, and the dialog is built on that activity's UI
	 * thread, which need not be this one.
	 */
	private Activity mActivity;
	
	/**
	 * Music stream volume read in onCreate before it is changed; onStop and the YES button write
	 * it back.
	 */
	int record_volume;
	int max_volum;
	int default_volum;//default volum  uses max volum*7/10
	AudioManager audio;
	
	/**
	 * Quit dialog texts, English at first and replaced by set_language. They are read when the
	 * dialog's runnable runs, so a change applies to the next dialog shown.
	 */
	String 	dialog_title = "Warning!";
	String 	dialog_word = "Leave the game?";
	String	dialog_yes = "YES";
	String	dialog_cancel = "CANCEL";
	
	
	private ComAirWrapper comairWrapper =  new ComAirWrapper();
	
	
	/**
	 * Identifies the permission request made in onCreate.
	 */
	private final int REQUEST_CODE_ASK_PERMISSON = 123;

	/**
	 * Puts back the volume saved in onCreate each time the activity stops; audio is set by then
	 * because onCreate runs first in the lifecycle.
	 */
	@Override  
	public void onStop()
	{  
		super.onStop();
		//恢复原来的音量
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, record_volume, 0);
	}
	@Override  
	protected void onCreate(Bundle savedInstanceState)
	{  
		// The numbered logs under the unity tag show in logcat how far onCreate has run.
		Log.d("unity","11111");  
        // Runtime permission checks exist only from API 23; on older versions the manifest's
        // permissions are granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {  
            // One request asks for all missing permissions; a second request made while the first is
            // pending would be dropped.
            List<String> missing = new ArrayList<String>();
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            {  
                missing.add(Manifest.permission.RECORD_AUDIO);  
            }  
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
            {  
                missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);  
            }  
            if (checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) 
            {  
                missing.add(Manifest.permission.INTERNET);  
            }  
            // Skips the call when everything is already granted, so no empty request is made.
            if (!missing.isEmpty())
            {  
                requestPermissions(missing.toArray(new String[0]), REQUEST_CODE_ASK_PERMISSON);  
            }  
              
        } 
		super.onCreate(savedInstanceState);  
		Log.d("unity","22222");  
		/*设置音量*/ 
        audio  = (AudioManager) getSystemService(Context.AUDIO_SERVICE);  
        //记录以前的音量
        record_volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        max_volum = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Integer math multiplies before dividing: with a maximum of 15, 15*7 = 105 and 105/10 =
        // 10, so the volume becomes 10.
        default_volum = max_volum*7/10;//default volum  uses max volum*7/10
        // Flag 0 changes the volume without showing the system volume panel or playing a sound.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, default_volum, 0);
        
        Log.d("unity","33333");  
    	String i32reg="";
    	// Both directions start in the 0.5-second mode; set_decode_mode and set_encode_mode can
    	// switch them later.
    	comairWrapper.SetComAirDecodeMode(eAudioDecodeMode.eDecodeMode_05Sec.getVal());
        comairWrapper.SetComAirEncodeMode(eAudioEncodeMode.eEncodeMode_05Sec.getVal());
        Log.d("unity","44444");  
        //default wave form is 0
    	// Each property goes to a chosen target. The wave form goes to the encoder only, the
    	// frequency and iDf to both sides, the volume to the decoder only, and the registration
    	// string to both.
    	comairWrapper.SetComAirProperty(eComAirPropertyTarget.eComAirPropertyTarget_Encode.ordinal(), eComAirProperty.eComAirProperty_WaveFormType.ordinal(), 0);    
    	Log.d("unity","55555");  
    	
    	//default central frequency is 17500Hz
    	comairWrapper.SetComAirProperty(eComAirPropertyTarget.eComAirPropertyTarget_Both.ordinal(), eComAirProperty.eComAirProperty_CentralFreq.ordinal(), 17500);
        Log.d("unity","66666");  
        
        comairWrapper.SetComAirProperty(eComAirPropertyTarget.eComAirPropertyTarget_Both.ordinal(), eComAirProperty.eComAirProperty_iDfValue.ordinal(), 562);  
        Log.d("unity","77777");  
        
        // The decoder volume starts at 100 here and set_Vol can change it later.
        comairWrapper.SetComAirProperty(eComAirPropertyTarget.eComAirPropertyTarget_Decode.ordinal(), eComAirProperty.eComAirProperty_VolumeCtrl.ordinal(), 100);
        Log.d("unity","88888");  
        i32reg="REG_CODE_PLACEHOLDER";
        comairWrapper.SetComAirProperty(eComAirPropertyTarget.eComAirPropertyTarget_Both.ordinal(), eComAirProperty.eComAirProperty_RegCode.ordinal(), i32reg);
        
        Log.d("unity","99999");  
	}  
	
	/**
     * 設定解碼模式
     * @param mode
     *  0 -        eDecodeMode_05Sec
     * 	1 -        eDecodeMode_1Sec 
     * **/
    public void set_decode_mode(int mode){
    	eAudioDecodeMode decode_mode;
    	// Any value other than 0, negatives included, selects the 1-second mode.
    	if(mode==0){
    		decode_mode=eAudioDecodeMode.eDecodeMode_05Sec;
    	}else{
    		decode_mode=eAudioDecodeMode.eDecodeMode_1Sec;
    	}
    	comairWrapper.SetComAirDecodeMode(decode_mode.getVal());
    }
    /**
     * 設定編碼模式
     * @param mode
     *  0 -        eEncodeMode_05Sec
     * 	1 -        eEncodeMode_1Sec 
     * **/
    public void set_encode_mode(int mode){
    	eAudioEncodeMode encode_mode;
    	// As with decoding, any value other than 0 selects the 1-second mode.
    	if(mode==0){
    		encode_mode=eAudioEncodeMode.eEncodeMode_05Sec;
    	}else{
    		encode_mode=eAudioEncodeMode.eEncodeMode_1Sec;
    	}
        comairWrapper.SetComAirEncodeMode(encode_mode.getVal());
    }
    /**
     * 設定編碼波形
     * @param iWaveForm 範圍 0 - 4
     * **/
    public void set_WaveForm(int iWaveForm){
    	// Values outside 0 to 4 are ignored without an error, and the previous wave form stays in
    	// effect.
    	if(iWaveForm>=0 && iWaveForm<5){
    		comairWrapper.SetComAirProperty(eComAirPropertyTarget.eComAirPropertyTarget_Encode.ordinal(), eComAirProperty.eComAirProperty_WaveFormType.ordinal(), iWaveForm);    
    	}
    }
    /** 設定解碼中心頻率**/
    public void set_decode_Freq(int i32Freq){
        // onCreate sets the frequency on both sides at once, but this method and set_encode_Freq
        // each set one side, so the encoder and decoder can end up on different frequencies.
        comairWrapper.SetComAirProperty(eComAirPropertyTarget.eComAirPropertyTarget_Decode.ordinal(), eComAirProperty.eComAirProperty_CentralFreq.ordinal(), i32Freq);
    }
    /** 設定編碼中心頻率**/
    public void set_encode_Freq(int i32Freq){
        comairWrapper.SetComAirProperty(eComAirPropertyTarget.eComAirPropertyTarget_Encode.ordinal(), eComAirProperty.eComAirProperty_CentralFreq.ordinal(), i32Freq);
    }
    /** 設定解碼指標**/
    public void set_decode_iDf(int idf){
    	// Sets only the decoder's iDf; the encoder keeps the value onCreate gave it until
    	// set_encode_iDf runs.
    	comairWrapper.SetComAirProperty(eComAirPropertyTarget.eComAirPropertyTarget_Decode.ordinal(), eComAirProperty.eComAirProperty_iDfValue.ordinal(), idf);
    	
    }
    /** 設定編碼指標**/
    public void set_encode_iDf(int idf){
    	comairWrapper.SetComAirProperty(eComAirPropertyTarget.eComAirPropertyTarget_Encode.ordinal(), eComAirProperty.eComAirProperty_iDfValue.ordinal(), idf);
    	
    }
    /** 設定解碼音量**/
    public void set_Vol(int i32Vol){
    	// The value is passed through without a range check, unlike set_WaveForm.
    	comairWrapper.SetComAirProperty(eComAirPropertyTarget.eComAirPropertyTarget_Decode.ordinal(), eComAirProperty.eComAirProperty_VolumeCtrl.ordinal(), i32Vol);
    	
    }
    /** 設定合格字串**/
    public void set_reg(String reg){
    	comairWrapper.SetComAirProperty(eComAirPropertyTarget.eComAirPropertyTarget_Both.ordinal(), eComAirProperty.eComAirProperty_RegCode.ordinal(), reg);
    }
    
    //開始解碼
    public int  start_decode(){
    	
    	// Returns the wrapper's result code unchanged.
    	return comairWrapper.StartComAirDecodeProcess();
    	
    }
    
  //Stop Decode
    public int  stop_decode(){
    	
    	return comairWrapper.StopComAirDecodeProcess();
    	
    }
    //取得指令
    public int get_command(){
    	
    	// Read, then reset: if the field holds 5, this call returns 5 and stores -1, and the next
    	// call returns -1 until a new command arrives.
    	int command= 	comairWrapper.command;
    	comairWrapper.command=-1;
    	return command;
    }
    /** 清空解碼**/
    public void clear_command(){
    	// Drops any pending command, so get_command returns -1 until the wrapper sets a new one.
    	comairWrapper.command=-1;
    }
    
    
    
	/** 發送指令
	 * @param command  範圍 0 - 63
	 * @param volume 範圍 0.0 - 1.0
	 * 
	 */
    public void send_command(int command,float	 volume){
    	// Out-of-range input is ignored without an error. The volume test is written as "not below
    	// 0 and not above 1", so 0.0 and 1.0 pass, and so does NaN, because every comparison with
    	// NaN is false.
    	if(command>=0&&command<=63){
    		if(!(volume<0)&&!(volume>1)){
    			comairWrapper.PlayComAirCmd(command,volume);
    		}
    	}
    }
    /** 跳轉官網**/
    @SuppressLint("NewApi")
	public void goto_prisavo_web(){
    	 // Opens the page in whatever app handles ACTION_VIEW for a web address; startActivity
    	 // throws ActivityNotFoundException if no app does.
    	 Intent ie_web=new Intent(Intent.ACTION_VIEW,Uri.parse("http://toymaker.example"));
         startActivity(ie_web);
    }
	
    /** 顯示訊息**/
    public void show_dialog(Activity currentActivity){
    	
        	mActivity=currentActivity;  
        
        // The builder and the dialog must be created on the UI thread, so the work is posted there
        // and the game can call this method from its own thread.
        mActivity.runOnUiThread(new Runnable()
        {  
            @Override  
            public void run()
            {  
            	  AlertDialog.Builder quitDialog = new AlertDialog.Builder(mActivity);  
                  quitDialog.setTitle(dialog_title);  
                  quitDialog.setMessage(dialog_word);  
                  quitDialog.setPositiveButton(dialog_yes,  
                          new DialogInterface.OnClickListener()  
                          {  
            
                              /** 
                               * 确定时触发 
                               */ 
                              public void onClick(DialogInterface dialog,  
                                      int which)  
                              { 
                                  //恢复原来的音量
                                  audio.setStreamVolume(AudioManager.STREAM_MUSIC, record_volume, 0);
                                  // The volume is restored just before this line because killing
                                  // the process ends it without running onStop.
                                  android.os.Process.killProcess(android.os.Process.myPid());  
                              }  
                          });  
                  // CANCEL needs no action, since the dialog closes by itself when a button is
                  // pressed.
                  quitDialog.setNegativeButton(dialog_cancel,  
                          new DialogInterface.OnClickListener()  
                          {  
            
                              @Override  
                              public void onClick(DialogInterface dialog,  
                                      int which)  
                              {  
                              }  
                          });  
                  AlertDialog alertDialog = quitDialog.create();  
                  alertDialog.show(); 
            }  
        }); 
    }

   /**
    * Null until init_sensor runs and null again after destroy_sensor; destroy_sensor checks for
    * null, so a second call does nothing.
    */
   public SensorManager mSensorMgr = null;
    Sensor mSensor = null;
    /**
     * Latest accelerometer readings, overwritten on each sensor event and 0 until the first event
     * arrives.
     */
    public float mGX = 0;
    public float mGY = 0;
    public float mGZ = 0;
    
    //初始化
    @SuppressLint("NewApi")
	public void init_sensor(){
    	 // getDefaultSensor returns null on a device without an accelerometer.
    	 mSensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
         //获取Sensor实例  
        mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);  
        //Register a listener for the sensor.  
        mSensorMgr.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
    }
    
  //硬件信息  
    public float  get_GX(){
    	return mGX;
    }
  //硬件信息  
    public float  get_GY(){
    	// Also logs each value it returns under the unity tag.
    	Log.d("unity",mGY+"");  
    	return mGY;
    }
  //硬件信息  
    public float  get_GZ(){
    	return mGZ;
    }
    //注销传感器
    public void destroy_sensor(){
    if(mSensorMgr!=null){
    	 // Unregisters this listener from every sensor it was registered for.
    	 mSensorMgr.unregisterListener(this);
    	 mSensorMgr = null;
    	 mSensor= null;
    }
   
    }
    @Override  
    public void onSensorChanged(SensorEvent event) {
        	// For an accelerometer, values[0] to values[2] are acceleration in m/s² along the
        	// device's x, y and z axes, with gravity included.
        	mGX = event.values[0];   
        	mGY = event.values[1];   
        	mGZ = event.values[2];
    }  
	/**
	 * Accuracy changes are ignored, and readings are used as they arrive.
	 */
	@Override  
	public void onAccuracyChanged(Sensor sensor, int accuracy) {  
	      
	}   
	
	 /**
     * 手动设置语言
     * */
	public void set_language(int LanguageID){
        // IDs 0, 1, 3, 5, 6, 11 and 12 set the English texts. IDs 2, 4, 7, 8, 9 and 10 each set
        // their own texts. Any ID outside 0 to 12 matches no case and leaves the current texts in
        // place.
        switch (LanguageID){
        	//English
        	case 0:
        		dialog_title="Warning!";
        		dialog_word="Leave the game?";
        		dialog_yes="YES";
        		dialog_cancel="CANCEL";
        		break;
            case 1:
            	dialog_title="Warning!";
        		dialog_word="Leave the game?";
        		dialog_yes="YES";
        		dialog_cancel="CANCEL";
                break;
            case 2:
            	// This case writes its texts as Unicode escapes rather than literal characters.
            	dialog_title="\u041f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u0435!";
        		dialog_word="\u041f\u043e\u043a\u0438\u043d\u0443\u0442\u044c \u0438\u0433\u0440\u0443?";
        		dialog_yes="\u0414\u0430";
        		dialog_cancel="\u041e\u0442\u043c\u0435\u043d\u0430";
                break;
            case 3:
            	dialog_title="Warning!";
        		dialog_word="Leave the game?";
        		dialog_yes="YES";
        		dialog_cancel="CANCEL";
                break;
            //Deutsch
            case 4:
            	dialog_title="Warnung!";
        		dialog_word="Das Spiel verlassen?";
        		dialog_yes="Ja";
        		dialog_cancel="Abbrechen";
                break;
            case 5:
            	dialog_title="Warning!";
        		dialog_word="Leave the game?";
        		dialog_yes="YES";
        		dialog_cancel="CANCEL";
                break;
            case 6:
            	dialog_title="Warning!";
        		dialog_word="Leave the game?";
        		dialog_yes="YES";
        		dialog_cancel="CANCEL";
                break;
            //Español
            case 7:
            	dialog_title="¡Advertencia!";
        		dialog_word="¿Sale del juego?";
        		dialog_yes="Sí";
        		dialog_cancel="Cancelar";
                break;
            //Italiano
            case 8:
            	dialog_title="Attenzione!";
        		dialog_word="Uscire dal gioco?";
        		dialog_yes="Sì";
        		dialog_cancel="Annulla";
                break;
            //Français
            case 9:
            	dialog_title="Avertissement !";
        		dialog_word="Quitter le jeu ?";
        		dialog_yes="Oui";
        		dialog_cancel="Annuler";
                break;
            //Türkçe
            case 10:
            	dialog_title="Uyarı!";
        		dialog_word="Oyundan çıkılsın mı?";
        		dialog_yes="Evet";
        		dialog_cancel="İptal";
                break;
            case 11:
            	dialog_title="Warning!";
        		dialog_word="Leave the game?";
        		dialog_yes="YES";
        		dialog_cancel="CANCEL";
                break;
            case 12:
            	dialog_title="Warning!";
        		dialog_word="Leave the game?";
        		dialog_yes="YES";
        		dialog_cancel="CANCEL";
                break;
        }

    }

}
