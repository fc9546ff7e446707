/*
 * Records microphone audio to an AAC file in an IMVoice folder on external storage, then uploads
 * it and sends its server path as a chat message. A caller runs start(name) to begin and may pause
 * and resume with pause() and start(). It ends with stop(chat), which releases the recorder, posts
 * the file over HTTP and, on a successful reply, sends a JSON body over the given XMPP chat. The
 * mRecorder field marks an active session: it is set from start(name) until stop(chat) clears it,
 * and start(name) does nothing while it is set.
 */
package com.zalrivex.app.bean;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zalrivex.app.utils.ToolUtils;
import com.zalrivex.app.utils.XmppConnectionManager;

import java.io.File;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

public class VoiceRecorder {
    private MediaRecorder mRecorder = null;
    private File audioFile;
	private Context context;
	private String account;
	
	public VoiceRecorder(Context context,String account){
		this.context=context;
		this.account=account;
		// Creates the IMVoice folder if needed, so that start(name) can write its output file
		// there.
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +"IMVoice");
		 if(!file.exists()){//如果文件夹不存在
		 	  	try
		 	  	{
		 	  		file.mkdirs();//创建文件夹
		 	  	}
		 	  	catch(Exception e)  
		        {  
		            e.printStackTrace();  
		        } 
		}
	}
	
	public void start(String name){
        // check if sdcard is exist
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)  && mRecorder == null){
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The file name comes from the caller, e.g. name "v1" gives IMVoice/v1.aac under the
            // external storage root.
            audioFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
            		+ File.separator+"IMVoice"+ File.separator +name+".aac");
            mRecorder.setOutputFile(audioFile.getAbsolutePath());

            // Source, format, encoder and output file must all be set before prepare(), and
            // prepare() must run before start(); a failure here is only printed.
            try {
                // prepare for recorder
                mRecorder.prepare();
                mRecorder.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public void stop(final Chat chat){
         if (mRecorder != null){
             // stop recording
        	 try {
        		 // Stop, then release and clear mRecorder, so that a later start(name) builds a
        		 // fresh recorder.
        		 mRecorder.stop();
		         mRecorder.release();
		         mRecorder = null;
		         
		         if (audioFile!=null) {
		        	System.out.println("语音文件大小:"+audioFile.length());
		        	// Uploads the file as the multipart field audioFile with a timeout of 60000
		        	// ms; the reply is handled later, in the callback.
		        	HttpUtils httpUtils = new HttpUtils(60000);  
		 	        RequestParams params = new RequestParams();  
		 	        params.addBodyParameter("audioFile", audioFile,"audio/aac");  
		 	        httpUtils.send(HttpRequest.HttpMethod.POST,  
		 		                "http://files.example:9098/IMFileServer/UploadServlet",  
		 		                params,  
		 		                new RequestCallBack<String>() {  
		 		                    @Override  
		 		                    public void onSuccess(ResponseInfo<String> responseInfo) {  
		 		                        String json = responseInfo.result;  
		 		                        try {  
		 		                        	JSONObject jsonObject = new JSONObject(json);  
		 		                        	// The reply must be JSON with a path string; the body
		 		                        	// sent is then e.g. {"MesType":"MesAudio","path":"p"}
		 		                        	// for path p.
		 		                        	String path=jsonObject.getString("path");
		 		                        	String jsonFormat="{\"MesType\":\"%s\",\"path\":\"%s\"}";
		 		                        	String mesjson=String.format(jsonFormat,"MesAudio",path);
		 		                        	Message msg=new Message();
		 		                            msg.setFrom(XmppConnectionManager.account);
		 		        	            	msg.setTo(account);
		 		        	            	msg.setType(Message.Type.chat);
		 		        	            	msg.setBody(mesjson);
		 		        	            	// The message goes out over the chat first. The local
		 		        	            	// message record and the voice-type session update for
		 		        	            	// the account run only when the network check passes;
		 		        	            	// otherwise a toast asks the user to check the
		 		        	            	// network.
		 		        	            	chat.sendMessage(msg);
		 		        	            	if (ToolUtils.isNetworkStatusOK(context)) {
			 		        	            	ToolUtils.saveMessage(context, msg, account);
			 		        			        ToolUtils.updateSession(context, account, 
			 		        			        		XmppConnectionManager.account,"msg_type_voice",path);
		 		        	            	}else {
												Toast.makeText(context, "请检查网络", Toast.LENGTH_SHORT).show();
											}
		 		                        } catch (Exception e) {  
		 		                            e.printStackTrace();  
		 		                            Toast.makeText(context, "发送失败", Toast.LENGTH_SHORT).show();
		 		                        }  
		 		                    }  
		 		                    @Override  
		 		                    public void onFailure(HttpException error, String msg) {  
		 		                         System.out.println(msg);  
		 		                         Toast.makeText(context, "发送失败", Toast.LENGTH_SHORT).show();
		 		                    }    
		 		                });
		 	        // The upload already received the File object through params, so the field can
		 	        // be cleared for the next recording.
		 	        audioFile=null;
		        }
			} catch (Exception e) {
				Toast.makeText(context, "录音太短", Toast.LENGTH_SHORT).show();
				 mRecorder.release();
			     if (audioFile != null) {
			         audioFile.delete();
			     }
			     audioFile = null;
			     mRecorder = null;
			}
         }
     }

     /**
      * Pauses without stopping, so mRecorder stays non-null and start() or stop(chat) can follow.
      */
     public void pause(){
         if (mRecorder != null){
             mRecorder.pause();
         }
     }

     /**
      * Resumes the paused recorder and does nothing when there is none.
      */
     public void start(){
         if (mRecorder != null){
             mRecorder.resume();
         }
     }
}
