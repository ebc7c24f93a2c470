/*
 * Hosts the messenger's web app in a WebView and bridges it to native call audio, notifications,
 * screen sharing, contacts, file transfer and updates. Incoming intents store a call or chat id in
 * pending fields, and those ids are pushed into the page with evaluateJavascript only after the
 * page reports onWebReady. The page calls back through NativeCalls, exposed as TalrilinNative;
 * most of its methods hop to the UI thread and check the current page with allowed before acting.
 * The static weak reference current lets other components reach the live activity to deliver
 * results. Each permission or activity launch uses its own request code, from 101 to 106, and
 * keeps at most one outstanding request in a matching field.
 */
package app.talrilin.messenger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * The same origin is the first page loaded, the cookie source for downloads, photos and
     * session sync, and the required prefix of invite links.
     */
    static final String HOME="https://chat.example";
    /**
     * Set in onResume and cleared in onPause; volatile because bridge threads and the static
     * isViewingChat read it.
     */
    private volatile boolean resumed;
    /**
     * onDestroy clears this only while it still points at the instance being destroyed, so a newer
     * activity's reference is not wiped by an older one.
     */
    private static WeakReference<MainActivity> current=new WeakReference<>(null);
    private WebView web;
    /**
     * Written by receiveCallIntent and consumed by dispatchCall; volatile because getLaunchCall
     * reads both fields from the bridge thread.
     */
    private volatile String pendingCall;
    private volatile boolean pendingAnswer;
    private LinearLayout layout;
    private Button callAccess;
    private final CallProgressTone progressTone=new CallProgressTone();
    /**
     * openingCall keeps the WebView transparent while it is non-null; backPending blocks a second
     * back query while the page is still answering the first.
     */
    private ValueCallback<Uri[]> upload; private String openingCall; private boolean backPending;
    /**
     * mediaRequest holds the single WebView media permission request awaiting code 102;
     * screenRequest holds the id of the single screen share in progress.
     */
    private PermissionRequest mediaRequest; private volatile boolean windowFocused; private String screenRequest;
    /**
     * previousAudioMode is saved when call audio starts and restored when it ends.
     */
    private volatile boolean screenFramePending; private AudioManager callAudio; private int previousAudioMode;
    private AudioFocusRequest callFocus; private boolean audioActive; private String pendingChat;
    /**
     * pendingAudioRoute holds the device id while BLUETOOTH_CONNECT is being requested; 0 means
     * nothing is waiting.
     */
    private boolean webReady; private String visibleChat=""; private int pendingAudioRoute;
    private String contactsRequest;
    private final CachedAttachmentExport cachedAttachmentExport=new CachedAttachmentExport();
    /**
     * Returns true only when a live activity is resumed and the page last reported this id as
     * visible. After an invalid setVisibleChat the value is "", so no valid chat id matches.
     */
    public static boolean isViewingChat(String id){MainActivity activity=current.get();return activity!=null&&activity.resumed&&id.equals(activity.visibleChat);}

    /**
     * Quotes the id and error as JS strings and inlines the contact JSON, using null for absent
     * values; nothing is sent once the activity is finishing or the page has left the allowed
     * origin.
     */
    public void contactResult(String id,JSONObject contact,String error){runOnUiThread(()->{if(isFinishing()||isDestroyed())return;String url=web.getUrl();if(allowed(Uri.parse(url==null?"":url)))web.evaluateJavascript("window.talrilinContactsResult?.("+JSONObject.quote(id)+","+(contact==null?"null":contact.toString())+","+(error==null?"null":JSONObject.quote(error))+")",null);});}
    public void photoResult(boolean ok,String name){runOnUiThread(()->{if(isFinishing()||isDestroyed())return;String url=web.getUrl();if(allowed(Uri.parse(url==null?"":url)))web.evaluateJavascript("window.talrilinPhotoSaved?.("+ok+","+JSONObject.quote(name)+")",null);});}
    /**
     * Does nothing when no activity is alive; otherwise asks the page to end its call.
     */
    public static void endActiveCall(){MainActivity activity=current.get();if(activity!=null)activity.runOnUiThread(()->activity.web.evaluateJavascript("window.endTalrilinCall?.()",null));}
    /**
     * Counts a call as ongoing while call audio is active, or while an incoming call is still
     * pending or its screen is opening.
     */
    boolean isCallActiveForUpdate(){return audioActive||pendingCall!=null||openingCall!=null;}
    public static void updateProgress(String message,boolean busy){MainActivity activity=current.get();if(activity!=null)activity.runOnUiThread(()->activity.web.evaluateJavascript("window.talrilinUpdateProgress?.("+JSONObject.quote(message)+","+busy+")",null));}
    /**
     * Results for any id other than the current screenRequest are ignored. An inactive result
     * clears screenRequest so that a new share can start.
     */
    public static void deliverScreenResult(String id,boolean active,String error){MainActivity activity=current.get();if(activity==null)return;activity.runOnUiThread(()->{if(!activity.isFinishing()&&!activity.isDestroyed()&&id.equals(activity.screenRequest)){if(!active)activity.screenRequest=null;activity.web.evaluateJavascript("window.talrilinScreenResult?.("+JSONObject.quote(id)+","+active+","+JSONObject.quote(error)+")",null);}});}
    /**
     * screenFramePending is set before posting and cleared in the evaluateJavascript callback, or
     * at once when the frame is not sent. This allows only one frame in flight; frames that arrive
     * meanwhile are dropped. A frame also needs an active call and a matching request id.
     */
    public static void deliverScreenFrame(String id,String jpeg,int width,int height){MainActivity activity=current.get();if(activity==null||activity.screenFramePending)return;activity.screenFramePending=true;activity.runOnUiThread(()->{if(!activity.isFinishing()&&!activity.isDestroyed()&&activity.audioActive&&id.equals(activity.screenRequest)&&activity.allowed(Uri.parse(activity.web.getUrl()==null?"":activity.web.getUrl())))activity.web.evaluateJavascript("window.talrilinScreenFrame?.("+JSONObject.quote(id)+","+JSONObject.quote(jpeg)+","+width+","+height+")",v->activity.screenFramePending=false);else activity.screenFramePending=false;});}

    /**
     * Every type not listed here, for example wired or USB devices, gets the headphones label.
     */
    private String audioRouteName(int type){switch(type){case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:case AudioDeviceInfo.TYPE_BLE_HEADSET:return"Bluetooth";case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:return"Громкая связь";case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:return"Телефон";default:return"Наушники";}}
    /**
     * On API 31+ the id is an AudioDeviceInfo id looked up among the available communication
     * devices. A Bluetooth device without BLUETOOTH_CONNECT defers through request 106 and resumes
     * in onRequestPermissionsResult. Below 31, -1 means speaker and any other id means earpiece,
     * matching the -1 and -2 entries from getCallAudioRoutes. An unknown id or a refused
     * setCommunicationDevice reports false. Without active call audio, nothing is reported.
     */
    private void selectAudioRoute(int id){try{if(callAudio==null||!audioActive)return;String name;if(Build.VERSION.SDK_INT>=31){AudioDeviceInfo selected=null;for(AudioDeviceInfo d:callAudio.getAvailableCommunicationDevices())if(d.getId()==id)selected=d;if(selected==null)throw new IllegalStateException();if((selected.getType()==AudioDeviceInfo.TYPE_BLUETOOTH_SCO||selected.getType()==AudioDeviceInfo.TYPE_BLE_HEADSET)&&checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED){pendingAudioRoute=id;requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT},106);return;}if(!callAudio.setCommunicationDevice(selected))throw new IllegalStateException();name=audioRouteName(selected.getType());}else{boolean speaker=id==-1;callAudio.setSpeakerphoneOn(speaker);name=speaker?"Громкая связь":"Телефон";}web.evaluateJavascript("window.talrilinAudioRouteResult?.(true,"+JSONObject.quote(name)+")",null);}catch(Exception exception){web.evaluateJavascript("window.talrilinAudioRouteResult?.(false,'')",null);}}
    /**
     * Cancels without a dialog if the request is no longer pending's counterpart was dropped or
     * the page is off-origin. Both the Cancel button and dismissing the dialog cancel the request
     * and tell the page. Approving asks the page to start the export; unless it answers the
     * literal "true", the request is cancelled.
     */
    private void confirmCachedAttachment(CachedAttachmentExport.Request request){if(!cachedAttachmentExport.isPending(request))return;if(isFinishing()||isDestroyed()||web.getUrl()==null||!allowed(Uri.parse(web.getUrl()))){cachedAttachmentExport.cancel(request);return;}String id=JSONObject.quote(request.id);Runnable cancel=()->{cachedAttachmentExport.cancel(request);if(!isDestroyed())web.evaluateJavascript("window.talrilinCancelCachedAttachment?.("+id+")",null);};new AlertDialog.Builder(this).setTitle("Скачать файл?").setMessage(request.name).setNegativeButton("Отмена",(dialog,which)->cancel.run()).setOnCancelListener(dialog->cancel.run()).setPositiveButton("Скачать",(dialog,which)->{if(!cachedAttachmentExport.approve(request))return;web.evaluateJavascript("(()=>{if(!window.talrilinExportCachedAttachment)return false;void window.talrilinExportCachedAttachment("+id+");return true;})()",value->{if(!"true".equals(value))cancel.run();});}).show();}
    /**
     * An answer survives when the nonce is accepted, or when this same call was already pending as
     * answered, so a repeated intent without a nonce does not downgrade it. The WebView stays
     * invisible until onCallScreenReady or clearIncomingCall. Lock-screen display is enabled only
     * for answers. If the page is not ready yet, onWebReady dispatches the call later.
     */
    private void receiveCallIntent(Intent intent){String message=intent.getStringExtra("chat");if(MessageAlerts.valid(message))pendingChat=message;String id=intent.getStringExtra("call");if(!CallAlerts.valid(id))return;pendingAnswer=PushSession.consumeAnswer(this,id,intent.getStringExtra("answerNonce"))||(id.equals(pendingCall)&&pendingAnswer);pendingCall=id;openingCall=id;web.setAlpha(0f);if(pendingAnswer){setShowWhenLocked(true);setTurnScreenOn(true);}if(webReady)dispatchCall();}
    /**
     * Clears pendingChat before evaluating the script, so each chat is opened once, and dismisses
     * that chat's notification.
     */
    private void dispatchMessage(){if(!webReady||pendingChat==null)return;String id=pendingChat;pendingChat=null;MessageAlerts.dismiss(this,id);web.evaluateJavascript("window.openTalrilinChat?.("+JSONObject.quote(id)+")",null);}
    /**
     * Takes and clears both pending fields together, so each call is resumed in the page only once
     * with its answer flag.
     */
    private void dispatchCall(){if(!webReady||pendingCall==null)return;String id=pendingCall;boolean answer=pendingAnswer;pendingCall=null;pendingAnswer=false;web.evaluateJavascript("window.resumeIncomingCall?.("+JSONObject.quote(id)+","+answer+")",null);}
    /**
     * Below API 33 notifications count as allowed, and below 34 full-screen intents do. For
     * example, on API 34 with notifications granted but full-screen denied, the button shows the
     * lock-screen text and opens the system settings page.
     */
    private void updateCallAccess(){if(callAccess==null)return;boolean notifications=Build.VERSION.SDK_INT<33||checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED;boolean fullScreen=Build.VERSION.SDK_INT<34||getSystemService(NotificationManager.class).canUseFullScreenIntent();callAccess.setVisibility(notifications&&fullScreen?View.GONE:View.VISIBLE);callAccess.setText(!notifications?"Разрешить уведомления":"Включить звонки на экране блокировки");callAccess.setOnClickListener(v->{if(!notifications&&Build.VERSION.SDK_INT>=33)requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},103);else if(Build.VERSION.SDK_INT>=34)startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,Uri.parse("package:"+getPackageName())));});}
    /**
     * Only the inactive-to-active and active-to-inactive transitions do work. A repeated active
     * call, even with a different video flag, does not re-route. Starting saves the mode and
     * requests transient focus. Focus loss (a negative change) suspends the progress tone and a
     * regain resumes it. A wired or USB headset wins and ends the search; otherwise the speaker is
     * chosen for video and the earpiece for voice. A SecurityException is only logged. Stopping
     * clears the route, restores the saved mode and abandons focus.
     */
    private void configureCallAudio(boolean active,boolean video){if(callAudio==null)callAudio=(AudioManager)getSystemService(AUDIO_SERVICE);if(active&&!audioActive){previousAudioMode=callAudio.getMode();callFocus=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setOnAudioFocusChangeListener(change->{if(change==AudioManager.AUDIOFOCUS_GAIN)progressTone.resume();else if(change<0)progressTone.suspend();}).build();callAudio.requestAudioFocus(callFocus);callAudio.setMode(AudioManager.MODE_IN_COMMUNICATION);try{if(Build.VERSION.SDK_INT>=31){AudioDeviceInfo headset=null,preferred=null;for(AudioDeviceInfo route:callAudio.getAvailableCommunicationDevices()){if(route.getType()==AudioDeviceInfo.TYPE_WIRED_HEADSET||route.getType()==AudioDeviceInfo.TYPE_WIRED_HEADPHONES||route.getType()==AudioDeviceInfo.TYPE_USB_HEADSET){headset=route;break;}else if(route.getType()==(video?AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:AudioDeviceInfo.TYPE_BUILTIN_EARPIECE))preferred=route;}if(headset!=null)callAudio.setCommunicationDevice(headset);else if(preferred!=null)callAudio.setCommunicationDevice(preferred);}else callAudio.setSpeakerphoneOn(video);}catch(SecurityException ignored){Log.w("Talrilin","Communication route unavailable");}audioActive=true;return;}if(!active&&audioActive){progressTone.stop(null);if(Build.VERSION.SDK_INT>=31)callAudio.clearCommunicationDevice();else callAudio.setSpeakerphoneOn(false);callAudio.setMode(previousAudioMode);if(callFocus!=null)callAudio.abandonAudioFocusRequest(callFocus);audioActive=false;}}
    static boolean allowed(Uri uri) { return "https".equals(uri.getScheme()) && "chat.example".equals(uri.getHost()) && (uri.getPort()==-1||uri.getPort()==443); }
    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState);getWindow().setDecorFitsSystemWindows(false);if(Build.VERSION.SDK_INT>=33)getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::handleBack);current=new WeakReference<>(this);layout=new LinearLayout(this);layout.setOrientation(LinearLayout.VERTICAL);layout.setBackgroundColor(0xff131621);setContentView(layout);layout.setOnApplyWindowInsetsListener((v,insets)->{int kinds=WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime();Insets in=insets.getInsets(kinds);v.setPadding(in.left,in.top,in.right,in.bottom);return new WindowInsets.Builder(insets).setInsets(kinds,Insets.NONE).build();});callAccess=new Button(this);layout.addView(callAccess,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));callAccess.setVisibility(View.GONE);web=new WebView(this);layout.addView(web,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        web.setBackgroundColor(0xff131621);
        // File URLs are blocked while content URIs stay readable, media may autoplay, and http
        // subresources on https pages are never loaded.
        web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true); web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(true);web.getSettings().setMediaPlaybackRequiresUserGesture(false);web.addJavascriptInterface(new NativeCalls(),"TalrilinNative");web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        android.webkit.CookieManager.getInstance().setAcceptCookie(true); android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
        // Every request is first offered to BundledShell.load. Allowed URLs navigate inside the
        // WebView, other https URLs open externally, and every other scheme is dropped. Only a
        // main-frame failure replaces the page with the error box.
        web.setWebViewClient(new WebViewClient(){@Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){return BundledShell.load(MainActivity.this,request);}@Override public void onPageStarted(WebView view,String url,android.graphics.Bitmap icon){progressTone.stop(null);super.onPageStarted(view,url,icon);}@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){Uri uri=request.getUrl(); if(allowed(uri))return false; if("https".equals(uri.getScheme()))startActivity(new Intent(Intent.ACTION_VIEW,uri)); return true;} @Override public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error){ if(request.isForMainFrame()) showError(); }});
        web.setWebChromeClient(new WebChromeClient() {
            @Override public android.graphics.Bitmap getDefaultVideoPoster(){ return VideoPoster.transparent(); }
            // Only one request is kept at a time, and only from the allowed origin. Any resource
            // besides microphone or camera denies the whole request. Those two map to RECORD_AUDIO
            // and CAMERA and are asked for with code 102.
            @Override public void onPermissionRequest(PermissionRequest request){runOnUiThread(()->{if(!allowed(request.getOrigin())){request.deny();return;}if(mediaRequest!=null){request.deny();return;}mediaRequest=request;java.util.ArrayList<String> permissions=new java.util.ArrayList<>();for(String resource:request.getResources()){if(PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource))permissions.add(Manifest.permission.RECORD_AUDIO);else if(PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource))permissions.add(Manifest.permission.CAMERA);else{request.deny();mediaRequest=null;return;}}requestPermissions(permissions.toArray(new String[0]),102);});}
            // Clears the field only for the request actually being held, so a newer request is not
            // dropped.
            @Override public void onPermissionRequestCanceled(PermissionRequest request){if(mediaRequest==request)mediaRequest=null;}
            @Override public boolean onShowFileChooser(WebView web, ValueCallback<Uri[]> callback, FileChooserParams params){if(upload!=null)upload.onReceiveValue(null);upload=callback;String[] types=params.getAcceptTypes();java.util.ArrayList<String> allowed=new java.util.ArrayList<>();boolean media=true;for(String group:types)if(group!=null){for(String type:group.split(",")){type=type.trim();if(type.matches("[A-Za-z0-9!#$&^_.+-]+/(?:[A-Za-z0-9!#$&^_.+-]+|\\*)")&&!allowed.contains(type)){allowed.add(type);if(!type.startsWith("image/")&&!type.startsWith("video/"))media=false;}}}
                Intent intent=null;if(media&&!allowed.isEmpty()){Intent picker=new Intent(android.provider.MediaStore.ACTION_PICK_IMAGES);if(allowed.size()==1)picker.setType(allowed.get(0));if((allowed.size()==1||(allowed.size()==2&&allowed.contains("image/*")&&allowed.contains("video/*")))&&picker.resolveActivity(getPackageManager())!=null)intent=picker;}
                if(intent==null){intent=new Intent(Intent.ACTION_OPEN_DOCUMENT);intent.addCategory(Intent.CATEGORY_OPENABLE);intent.setType(allowed.size()==1?allowed.get(0):"*/*");if(allowed.size()>1)intent.putExtra(Intent.EXTRA_MIME_TYPES,allowed.toArray(new String[0]));}
                // If no activity can start, the callback is answered with null and released.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);try{startActivityForResult(intent,101);}catch(Exception e){upload.onReceiveValue(null);upload=null;}return true;}
        });
        // Only allowed URLs are offered, after a confirmation dialog. The request carries the
        // WebView's cookies for HOME, saves to public Downloads under the guessed name, and shows
        // an alert if enqueueing fails.
        web.setDownloadListener((url,userAgent,contentDisposition,mime,contentLength)->{Uri uri=Uri.parse(url);if(!allowed(uri))return;new AlertDialog.Builder(this).setTitle("Скачать файл?").setMessage(URLUtil.guessFileName(url,contentDisposition,mime)).setNegativeButton("Отмена",null).setPositiveButton("Скачать",(dialog,which)->{DownloadManager.Request request=new DownloadManager.Request(uri);String cookie=android.webkit.CookieManager.getInstance().getCookie(HOME);if(cookie!=null)request.addRequestHeader("Cookie",cookie);request.setMimeType(mime);request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,URLUtil.guessFileName(url,contentDisposition,mime));try{((DownloadManager)getSystemService(DOWNLOAD_SERVICE)).enqueue(request);}catch(Exception e){new AlertDialog.Builder(this).setMessage("Не удалось скачать файл.").setPositiveButton("ОК",null).show();}}).show();});
        // The launch intent is read before loading, so a call waits in the pending fields until
        // onWebReady. The notification prompt runs only on API 33+ when the permission is missing,
        // and the notificationAsked flag keeps it from being repeated.
        receiveCallIntent(getIntent()); web.loadUrl(HOME); updateCallAccess(); if(Build.VERSION.SDK_INT>=33&&!"YOUR_FIREBASE_APP_ID".isEmpty()&&!PushSession.prefs(this).getBoolean("notificationAsked",false)&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){PushSession.prefs(this).edit().putBoolean("notificationAsked",true).apply();requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},103);}
    }
    // Children: 0 = call access button, 1 = web view, 2 = error box from an earlier failure
    private void showError(){ web.setVisibility(View.GONE); if(layout.getChildCount()>2)layout.removeViewAt(2); LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(32,80,32,32); TextView message=new TextView(this); message.setText("Talrilin\n\nНе удалось связаться с сервером. Проверьте интернет и попробуйте ещё раз."); message.setTextColor(0xfff4f3fa); message.setTextSize(20); box.addView(message); Button retry=new Button(this); retry.setText("Повторить"); retry.setOnClickListener(v->{layout.removeView(box); web.setVisibility(View.VISIBLE); web.loadUrl(HOME);}); box.addView(retry); layout.addView(box); }
    /**
     * Code 105 needs the stored id, an OK result with data, active call audio and an allowed page;
     * the projection data is then handed to ScreenShareService. Any other outcome reports failure,
     * which also clears screenRequest. Code 101 returns the single picked Uri or null and releases
     * the callback.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);if(requestCode==105){String id=screenRequest;if(id!=null){if(resultCode==RESULT_OK&&data!=null&&audioActive&&allowed(Uri.parse(web.getUrl()==null?"":web.getUrl())))try{startForegroundService(new Intent(this,ScreenShareService.class).putExtra("request",id).putExtra("projection",data));}catch(Exception e){deliverScreenResult(id,false,"Не удалось начать показ экрана.");}else deliverScreenResult(id,false,"Показ экрана отменён.");return;}}if(requestCode!=101||upload==null)return;upload.onReceiveValue(resultCode==RESULT_OK&&data!=null&&data.getData()!=null?new Uri[]{data.getData()}:null);upload=null;}
    /**
     * Code 103 refreshes the button and registers for push whether or not the permission was
     * granted. Code 106 retries the deferred route. Code 104 reads contacts or reports a denial.
     * For 102, every permission must be granted and empty results count as denial; for example,
     * microphone granted with camera denied denies the whole media request.
     */
    @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] results){super.onRequestPermissionsResult(requestCode,permissions,results);if(requestCode==103){updateCallAccess();PushSession.register(this);}if(requestCode==106){int selected=pendingAudioRoute;pendingAudioRoute=0;if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED)selectAudioRoute(selected);else web.evaluateJavascript("window.talrilinAudioRouteResult?.(false,'')",null);}if(requestCode==104){String id=contactsRequest;contactsRequest=null;if(id!=null){if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED)PhoneContacts.read(this,id);else contactResult(id,null,"Доступ к контактам не разрешён. Можно продолжить поиск по имени пользователя.");}}if(requestCode!=102||mediaRequest==null)return;boolean ok=results.length==permissions.length&&results.length>0;for(int result:results)ok&=result==PackageManager.PERMISSION_GRANTED;if(ok)mediaRequest.grant(mediaRequest.getResources());else mediaRequest.deny();mediaRequest=null;}
    /**
     * setIntent keeps getIntent current. receiveCallIntent already dispatches the call when the
     * page is ready, and the chat is dispatched here.
     */
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);receiveCallIntent(intent);dispatchMessage();}
    /**
     * Both resuming and regaining window focus ask the page to recompute its visibility, which it
     * can read through isForeground.
     */
    @Override protected void onResume(){super.onResume();UpdateRelaunch.opened(this);resumed=true;updateCallAccess();AppUpdates.resume(this);if(web!=null)web.evaluateJavascript("window.refreshTalrilinVisibility?.()",null);} @Override public void onWindowFocusChanged(boolean focused){super.onWindowFocusChanged(focused);windowFocused=focused;if(focused&&web!=null)web.evaluateJavascript("window.refreshTalrilinVisibility?.()",null);}
    @Override public void onBackPressed(){handleBack();}
    /**
     * During a call, back only moves the task to the background so the call page is not navigated
     * away; otherwise it uses WebView history first.
     */
    private void fallbackBack(){if(audioActive)moveTaskToBack(true);else if(web!=null&&web.canGoBack())web.goBack();else moveTaskToBack(true);}
    /**
     * Off-origin pages get the native fallback directly. A visible keyboard is hidden first and
     * consumes the press. The page then gets the first chance, and only a literal "true" result
     * stops the fallback.
     */
    private void handleBack(){if(backPending)return;if(web==null||!allowed(Uri.parse(web.getUrl()==null?"":web.getUrl()))){fallbackBack();return;}WindowInsets insets=web.getRootWindowInsets();if(insets!=null&&insets.isVisible(WindowInsets.Type.ime())&&web.getWindowInsetsController()!=null){web.getWindowInsetsController().hide(WindowInsets.Type.ime());return;}backPending=true;web.evaluateJavascript("Boolean(window.handleTalrilinBack?.())",v->{backPending=false;if(isFinishing()||isDestroyed())return;if(!"true".equals(v))fallbackBack();});}
    /**
     * Flushing saves cookie changes to storage before the activity may be killed.
     */
    @Override protected void onPause(){resumed=false;android.webkit.CookieManager.getInstance().flush();super.onPause();}
    /**
     * Cancels exports, stops the tone and both services, and resets call audio before the bridge
     * is removed and the WebView destroyed.
     */
    @Override protected void onDestroy(){cachedAttachmentExport.cancelAll();progressTone.stop(null);screenRequest=null;stopService(new Intent(this,ScreenShareService.class));stopService(new Intent(this,ActiveCallService.class));configureCallAudio(false,false);if(current.get()==this)current.clear();web.removeJavascriptInterface("TalrilinNative");web.destroy();super.onDestroy();}
    /**
     * Bridge methods run on a WebView background thread, so anything touching views or activity
     * state is posted with runOnUiThread.
     */
    public class NativeCalls {
        @JavascriptInterface public String getRingtone(){return RingtoneSettings.get(MainActivity.this).toString();}
        @JavascriptInterface public String setRingtone(String select,String data,String name){return RingtoneSettings.set(MainActivity.this,select,data,name).toString();}
        /**
         * Restores visibility only for the call currently being opened; a stale id is ignored.
         */
        @JavascriptInterface public void onCallScreenReady(String id){runOnUiThread(()->{if(id!=null&&id.equals(openingCall)){openingCall=null;web.setAlpha(1f);}});}
        /**
         * Returns the string "null" when there is no valid pending call, so the page always
         * receives parseable JSON.
         */
        @JavascriptInterface public String getLaunchCall(){String id=pendingCall;if(!CallAlerts.valid(id))return "null";try{return new JSONObject().put("id",id).put("answer",pendingAnswer).toString();}catch(Exception e){return "null";}}
        /**
         * The tone starts only while call audio is active, and the page is always told whether it
         * started.
         */
        @JavascriptInterface public void startOutgoingCallTone(String id,long timeout){runOnUiThread(()->{if(!CallAlerts.valid(id)||isFinishing()||isDestroyed()||!allowed(Uri.parse(web.getUrl()==null?"":web.getUrl())))return;boolean ok=audioActive&&progressTone.start(id,timeout);web.evaluateJavascript("window.talrilinOutgoingToneResult?.("+JSONObject.quote(id)+","+ok+")",null);});}
        @JavascriptInterface public void stopOutgoingCallTone(String id){if(CallAlerts.valid(id))runOnUiThread(()->progressTone.stop(id));}
        /**
         * On API 31+ this lists real devices and marks the current one. Older versions get two
         * pseudo-routes: -1 for speaker and -2 for earpiece. An exception leaves the list partial
         * or empty.
         */
        @JavascriptInterface public String getCallAudioRoutes(){JSONArray list=new JSONArray();try{AudioManager audio=(AudioManager)getSystemService(AUDIO_SERVICE);if(Build.VERSION.SDK_INT>=31){AudioDeviceInfo active=audio.getCommunicationDevice();for(AudioDeviceInfo route:audio.getAvailableCommunicationDevices())list.put(new JSONObject().put("id",route.getId()).put("name",audioRouteName(route.getType())).put("selected",active!=null&&active.getId()==route.getId()));}else{list.put(new JSONObject().put("id",-1).put("name","Громкая связь").put("selected",audio.isSpeakerphoneOn()));list.put(new JSONObject().put("id",-2).put("name","Телефон").put("selected",!audio.isSpeakerphoneOn()));}}catch(Exception ignored){}return list.toString();}
        @JavascriptInterface public void selectCallAudioRoute(int id){runOnUiThread(()->{if(allowed(Uri.parse(web.getUrl()==null?"":web.getUrl())))selectAudioRoute(id);});}
        /**
         * The id must be 36 characters of lowercase hex and hyphens. Only one share may run at a
         * time and only during a call; the result arrives through code 105.
         */
        @JavascriptInterface public void startScreenShare(String id){runOnUiThread(()->{if(id==null||!id.matches("[a-f0-9-]{36}")||!audioActive||screenRequest!=null||!allowed(Uri.parse(web.getUrl()==null?"":web.getUrl())))return;screenRequest=id;try{startActivityForResult(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(),105);}catch(Exception e){deliverScreenResult(id,false,"Не удалось запросить показ экрана.");}});}
        @JavascriptInterface public void stopScreenShare(String id){runOnUiThread(()->{if(id!=null&&id.equals(screenRequest)){screenRequest=null;stopService(new Intent(MainActivity.this,ScreenShareService.class));}});}
        /**
         * The app counts as foreground only when resumed, focused and the keyguard is not locked.
         */
        @JavascriptInterface public boolean isForeground() { return resumed && windowFocused && !getSystemService(KeyguardManager.class).isKeyguardLocked(); }
        @JavascriptInterface public void savePhoto(String url,String name){runOnUiThread(()->{if(allowed(Uri.parse(web.getUrl())))PhotoGallery.save(MainActivity.this,url,name,android.webkit.CookieManager.getInstance().getCookie(HOME));});}
        /**
         * An invalid id stores "", so isViewingChat matches no chat; the chat shown gets its
         * notification dismissed.
         */
        @JavascriptInterface public void setVisibleChat(String id){runOnUiThread(()->{visibleChat=MessageAlerts.valid(id)?id:"";MessageAlerts.dismiss(MainActivity.this,visibleChat);});}
        /**
         * Updates are refused during a call and the page is told why through updateProgress.
         */
        @JavascriptInterface public boolean supportsAppUpdates(){return true;} @JavascriptInterface public void openAppUpdate(String currentVersion){runOnUiThread(()->{if(!audioActive)AppUpdates.begin(MainActivity.this,currentVersion);else updateProgress("Завершите звонок перед обновлением.",false);});}
        @JavascriptInterface public void syncSession(){runOnUiThread(()->PushSession.saveCookie(MainActivity.this,android.webkit.CookieManager.getInstance().getCookie(HOME)));}
        /**
         * Returns false when prepare rejects the request; otherwise confirmation runs on the UI
         * thread and true tells the page to wait for the dialog.
         */
        @JavascriptInterface public boolean prepareCachedAttachment(String id,String name,long size){CachedAttachmentExport.Request request=cachedAttachmentExport.prepare(id,name,size);if(request==null)return false;runOnUiThread(()->confirmCachedAttachment(request));return true;}
        @JavascriptInterface public boolean writeCachedAttachment(String id,String chunk){return cachedAttachmentExport.append(id,chunk,getCacheDir());}
        /**
         * finish runs on the bridge thread; only the toast is posted to the UI thread.
         */
        @JavascriptInterface public void finishCachedAttachment(String id,boolean aborted){boolean saved=cachedAttachmentExport.finish(id,aborted,getContentResolver());runOnUiThread(()->{if(!isFinishing()&&!isDestroyed())Toast.makeText(MainActivity.this,saved?"Файл сохранён в «Загрузки».":"Не удалось сохранить файл.",Toast.LENGTH_SHORT).show();});}
        @JavascriptInterface public void clearSession(){cachedAttachmentExport.cancelAll();runOnUiThread(()->PushSession.clear(MainActivity.this));}
        /**
         * The text must be at most 2500 characters and contain the HOME invite link. For SMS the
         * phone must be a plus sign, a nonzero digit and 7 to 14 more digits: for example,
         * +12345678 passes and +0123456789 does not. An invalid phone sends nothing.
         */
        @JavascriptInterface public void shareInvite(String phone,String text,boolean sms){runOnUiThread(()->{if(!isFinishing()&&!isDestroyed()&&allowed(Uri.parse(web.getUrl()==null?"":web.getUrl()))&&text!=null&&text.length()<=2500&&text.contains(HOME+"/#invite=")){try{if(sms){if(phone!=null&&phone.matches("\\+[1-9]\\d{7,14}"))startActivity(new Intent(Intent.ACTION_SENDTO,Uri.fromParts("smsto",phone,null)).putExtra("sms_body",text));}else startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,text),"Пригласить в Talrilin"));}catch(ActivityNotFoundException exception){new AlertDialog.Builder(MainActivity.this).setMessage("Нет приложения для отправки. Скопируйте приглашение и отправьте его вручную.").setPositiveButton("ОК",null).show();}}});}
        /**
         * Flushes any call or chat that arrived before the page was ready.
         */
        @JavascriptInterface public void onWebReady(){runOnUiThread(()->{webReady=true;dispatchCall();dispatchMessage();});}
        /**
         * Malformed JSON or a missing id, name or video field is silently ignored. A missing
         * expiry defaults to 60000 ms, one minute from now.
         */
        @JavascriptInterface public void notifyIncomingCall(String data){try{JSONObject incoming=new JSONObject(data);String id=incoming.getString("id"),name=incoming.getString("name");boolean video=incoming.getBoolean("video");long expires=incoming.optLong("expires",System.currentTimeMillis()+60000);runOnUiThread(()->CallAlerts.show(MainActivity.this,id,name,video,expires));}catch(Exception ignored){}}
        @JavascriptInterface public boolean hasContactsPermission(){return checkSelfPermission(Manifest.permission.READ_CONTACTS)==PackageManager.PERMISSION_GRANTED;}
        /**
         * Only one contacts request may be outstanding. With the permission already granted,
         * contacts are read at once; otherwise code 104 resumes the request.
         */
        @JavascriptInterface public void requestContacts(String id){runOnUiThread(()->{if(id==null||!id.matches("[a-f0-9-]{36}")||!allowed(Uri.parse(web.getUrl()))||contactsRequest!=null)return;if(checkSelfPermission(Manifest.permission.READ_CONTACTS)==PackageManager.PERMISSION_GRANTED)PhoneContacts.read(MainActivity.this,id);else{contactsRequest=id;requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},104);}});}
        @JavascriptInterface public String getAppVersion() { return "0.3.38"; }
        @JavascriptInterface public boolean supportsCallProgressSounds(){return true;}
        /**
         * Dismisses the call's alert and, if it is the call being opened, makes the WebView
         * visible again.
         */
        @JavascriptInterface public void clearIncomingCall(String id){if(CallAlerts.valid(id))runOnUiThread(()->{CallAlerts.dismiss(MainActivity.this,id);if(id.equals(openingCall)){openingCall=null;web.setAlpha(1f);}});}
        /**
         * Audio is configured first. Going active dismisses every call alert (null) and starts the
         * call service, only logging a failure. Going inactive ends screen sharing, stops both
         * services and turns off lock-screen display.
         */
        @JavascriptInterface public void setCallActive(boolean active,boolean video){runOnUiThread(()->{configureCallAudio(active,video);if(active){CallAlerts.dismiss(MainActivity.this,null);try{startForegroundService(new Intent(MainActivity.this,ActiveCallService.class).putExtra("video",video));}catch(RuntimeException e){Log.w("Talrilin","Active call notification unavailable");}}else{screenRequest=null;stopService(new Intent(MainActivity.this,ScreenShareService.class));stopService(new Intent(MainActivity.this,ActiveCallService.class));setShowWhenLocked(false);}});}
    }
}
