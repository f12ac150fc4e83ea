/*
 * Checks a remote JSON description for a newer release of the running app and, if one is flagged,
 * asks the user, downloads the package and hands it to the system installer. checkAppUpdate stores
 * the context and a flag, then a background thread fetches and parses the JSON and compares dotted
 * version names. Each outcome is posted as a message code to a Handler, which shows or dismisses
 * dialogs and starts the next step on its own thread. The download runs on another thread, writing
 * a temporary file that is renamed to the APK when complete. Installation goes ahead only when the
 * archive's package name and signatures equal those of the installed app. One shared instance
 * holds the context, parsed version data and dialogs between steps, so a new check overwrites the
 * state left by the previous one.
 */
package com.lo.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup.LayoutParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoftUpdateManager
{
	private static final boolean isTestUpdate = false;
	/**
	 * Download percent.
	 */
	private static final int MGR_DOWNLOAD_PERCENT = 1;
	/**
	 * Install APK.
	 */
	private static final int MGR_INSTALL_APK = 2;
	/**
	 * Check new APK of version .
	 */
	private static final int MGR_CHECK_VERSION = 3;
	/**
	 * Do upgrade here
	 */
	private static final int MGR_DO_UPGRADE = 4;

	/**
	 * Do nothing, because the APK of version is recently to version.
	 */
	private static final int MGR_NEED_NOT_UPGRADE = 5;

	/**
	 * Download APK of version failed.
	 */
	private static final int MGR_ERROR_DOWNLOAD_FAIL = 6;

	/**
	 * Sdcard dose not exist.
	 */
	private static final int MGR_ERROR_NO_SDCARD = 7;
	/**
	 * Filed to get verson.
	 */
	private static final int MGR_ERROR_GET_VERSION = 8;

	static private final LOlogger mlogger = new LOlogger( SoftUpdateManager.class );
	/**
	 * Stays empty until downFile finds external storage mounted, and an empty path makes downFile
	 * report MGR_ERROR_NO_SDCARD instead of downloading.
	 */
	private String apkFilePath = "";
	private String tmpFilePath = "";

	/**
	 * The context of activity.
	 */
	private Context context;
	/**
	 * Filled by getJsonContent on the check thread and read later by the handler and the download
	 * thread; newVerionName drives both the version comparison and the local file names.
	 */
	private JSONArray verNotes;
	private String newVerionCode;
	private String newVerionName;

	/**
	 * mProgressDialog exists only after the user accepts the update, and checkDialog only when a
	 * check ran with isCheck true; cancelDialog tolerates either being null.
	 */
	private ProgressDialog mProgressDialog;
	private ProgressDialog checkDialog;
	/**
	 * True for a check the user asked for, which shows progress, "up to date" and error feedback;
	 * when false, only an available upgrade produces any dialog.
	 */
	private boolean isCheck = false;

	/**
	 * Created eagerly at class load, so every caller shares the same context, dialogs and version
	 * fields.
	 */
	private static SoftUpdateManager instance = new SoftUpdateManager();

	private StringBuilder showContent;

	private SoftUpdateManager()
	{
	}

	public static SoftUpdateManager getInstance()
	{
		return instance;
	}

	/**
	 * Returns at once; the result arrives later through mHandler, and the stored context is used
	 * afterwards to build dialogs and start the installer.
	 */
	public void checkAppUpdate( Context context, boolean isCheck )
	{
		this.context = context;
		this.isCheck = isCheck;
		Thread updateThread = new Thread( checkUpdateRunnable, "CheckAppUpdate" );
		updateThread.start();
	}

	private void cancelDialog( ProgressDialog progressDialog )
	{
		if( progressDialog == null )
			return;

		if( progressDialog.isShowing() )
			progressDialog.cancel();
	}

	/**
	 * Needs verNotes from a successful getJsonContent, because showContent reads it; the negative
	 * button does nothing beyond closing the dialog.
	 */
	private void doNewVersionUpdate()
	{
		Dialog mDialog = new AlertDialog.Builder( context ).setTitle( "软件更新(" + getNewVerName() + ")" ).setMessage( showContent() )
				.setPositiveButton( "更新", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						mProgressDialog = new ProgressDialog( context );
						mProgressDialog.setTitle( "正在下载" );
						mProgressDialog.setMessage( "请稍后..." );
						mProgressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
						mProgressDialog.setCanceledOnTouchOutside( false );
						// The download address is fixed, and the new version name only shapes the
						// local file names.
						downFile( "http://cloud.appvendor.example/appvendor.apk?a=1" );
					}
				} ).setNegativeButton( "取消", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{}
				} ).create();
		mDialog.setCanceledOnTouchOutside( false );
		mDialog.show();
	}

	/**
	 * Shows the spinner on the calling thread, then resolves paths and downloads on a new thread.
	 * For version name 2.1 the files are appvendor_2.1.tmp and appvendor_2.1.apk under
	 * Constants.UPDATE_APK_DIR_PATH.
	 */
	private void downFile( final String url )
	{
		mProgressDialog.show();
		mProgressDialog.getWindow().setLayout( 360, LayoutParams.WRAP_CONTENT );
		new Thread()
		{
			@Override
			public void run()
			{
				String apknName = "appvendor_" + newVerionName + ".apk";
				String tmpName = "appvendor_" + newVerionName + ".tmp";
				String storageState = Environment.getExternalStorageState();
				if( storageState.equals( Environment.MEDIA_MOUNTED ) )// SD card mounted
				{
					File file = new File( Constants.UPDATE_APK_DIR_PATH );
					if( !file.exists() )
					{
						file.mkdirs();
					}
					apkFilePath = Constants.UPDATE_APK_DIR_PATH + apknName;
					tmpFilePath = Constants.UPDATE_APK_DIR_PATH + tmpName;
				}
				// Reached with an empty path only when storage has not been mounted on this or any
				// earlier call.
				if( apkFilePath == null || apkFilePath == "" )
				{
					mHandler.sendEmptyMessage( MGR_ERROR_NO_SDCARD );
					return;
				}
				File ApkFile = new File( apkFilePath );

				// An APK already present for this version name is reused without downloading, and
				// installAPK still checks its signature.
				if( ApkFile.exists() )
				{
					cancelDialog( mProgressDialog );
					installAPK();
				}
				else
				{
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet( url );
					HttpResponse response;
					InputStream is = null;
					FileOutputStream fileOutputStream = null;
					try
					{
						response = client.execute( get );
						HttpEntity entity = response.getEntity();
						is = entity.getContent();
						long contentLen = entity.getContentLength();
						if( is != null )
						{
							// Download into a temporary file, renamed to the APK once complete
							File file = new File( tmpFilePath );
							fileOutputStream = new FileOutputStream( file );
							byte[] buf = new byte[ 1024 ];
							int ch = -1;
							int count = 0;
							while( ( ch = is.read( buf ) ) != -1 )
							{
								fileOutputStream.write( buf, 0, ch );
								count += ch;
								// A response without a length (-1) gives no percentage
								if( contentLen > 0 )
								{
									// Multiplying by 100L keeps the product in long arithmetic, so
									// large files cannot overflow int; 512000 of 1024000 bytes
									// gives 50.
									int contentprogress = ( int ) ( count * 100L / contentLen );
									Message message = new Message();
									message.what = MGR_DOWNLOAD_PERCENT;
									message.arg1 = contentprogress;
									mHandler.sendMessage( message );
								}
							}
							// Renaming only after the whole body was read leaves an interrupted
							// download as .tmp, so the exists check above never mistakes it for a
							// finished APK.
							file.renameTo( ApkFile );
						}
						fileOutputStream.flush();
						if( fileOutputStream != null )
						{
							fileOutputStream.close();
						}
						if( is != null )
						{
							is.close();
						}
						// Installation is routed through the handler so the progress dialog is
						// dismissed and the installer started on the handler's thread.
						mHandler.sendEmptyMessage( MGR_INSTALL_APK );
					}
					catch( Exception e )
					{
						e.printStackTrace();
						// A download that failed partway closes its file and the response too
						try
						{
							if( fileOutputStream != null )
								fileOutputStream.close();
							if( is != null )
								is.close();
						}
						catch( Exception closeError )
						{}
						mHandler.sendEmptyMessage( MGR_ERROR_DOWNLOAD_FAIL );
					}
				}
			}
		}.start();
	}

	/**
	 * Does nothing when the file is missing. A file failing the signature check is deleted and
	 * reported as a download failure; otherwise the system installer opens with a file URI and the
	 * APK MIME type.
	 */
	private void installAPK()
	{
		File apkfile = new File( apkFilePath );
		if( !apkfile.exists() )
		{
			return;
		}
		if( !isSignedAsCurrentApp( apkfile ) )
		{
			mlogger.warn( "APK signature does not match the installed application" );
			apkfile.delete();
			mHandler.sendEmptyMessage( MGR_ERROR_DOWNLOAD_FAIL );
			return;
		}
		Intent i = new Intent( Intent.ACTION_VIEW );
		i.setDataAndType( Uri.parse( "file://" + apkfile.toString() ), "application/vnd.android.package-archive" );
		context.startActivity( i );
	}

	/**
	 * True only when the archive parses, declares this app's package name and carries the same
	 * signatures as the installed package; Arrays.equals compares element by element in order, so
	 * a different count or order also fails.
	 */
	private boolean isSignedAsCurrentApp( File apkfile )
	{
		PackageManager pm = context.getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo( apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES );
		if( archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0 )
			return false;
		if( !context.getPackageName().equals( archiveInfo.packageName ) )
			return false;
		try
		{
			PackageInfo ownInfo = pm.getPackageInfo( context.getPackageName(), PackageManager.GET_SIGNATURES );
			return ownInfo.signatures != null && ownInfo.signatures.length > 0 && Arrays.equals( ownInfo.signatures, archiveInfo.signatures );
		}
		catch( PackageManager.NameNotFoundException e )
		{
			mlogger.error( "An Error happened when Getting Current Signatures", e );
			return false;
		}
	}

	/**
	 * Any network or parse error, including a missing key, is caught and yields false, possibly
	 * after some fields were already overwritten. A version without isUpdateRelease set to true is
	 * treated the same as a failed fetch.
	 */
	private boolean getJsonContent()
	{
		boolean bool = false;
		try
		{
			String jsonContent = NetworkTool.getContent( "http://cloud.appvendor.example/update.txt" );
			mlogger.debug( "Release check update, update file is {} ", "http://cloud.appvendor.example/update.txt" );

			JSONObject jsonObject = new JSONObject( jsonContent );
			JSONObject versionJSObj = jsonObject.getJSONObject( "version" );
			newVerionCode = versionJSObj.getString( "verCode" );
			newVerionName = versionJSObj.getString( "verName" );
			verNotes = versionJSObj.getJSONArray( "verNotes" );
			mlogger.debug( "newVerionCode is {},  newVerionName is {}, And is Update Release [{}]", newVerionCode, newVerionName, versionJSObj.getBoolean( "isUpdateRelease" ) );
			bool = versionJSObj.getBoolean( "isUpdateRelease" );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return bool;
	}

	/**
	 * Replaces null with an empty string so the dialog title never shows "null".
	 */
	private String getNewVerName()
	{
		if( newVerionName == null )
			newVerionName = "";
		return newVerionName;
	}

	/**
	 * Each note gets a middle-dot prefix, with a newline between notes but none after the last, so
	 * ["a","b"] becomes "·a\n·b". An empty array or an unreadable entry gives an empty string.
	 */
	private String showContent()
	{
		int len = verNotes.length();
		if( len > 0 )
		{
			showContent = new StringBuilder();
			for( int i = 0; i < len; i++ )
			{
				try
				{
					showContent.append( "·" + verNotes.getString( i ) );
					if( i == len - 1 )
						continue;
					showContent.append( "\n" );
				}
				catch( JSONException e )
				{
					e.printStackTrace();
					return ( "" );
				}
			}
		}
		else
		{
			mlogger.warn( "Json content < Version note >is empty" );
			return ( "" );
		}
		return showContent.toString();
	}

	/**
	 * With isCheck the check dialog is requested first; exactly one of upgrade, up-to-date or
	 * error follows, and without isCheck only the upgrade message is sent.
	 */
	Runnable checkUpdateRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			mlogger.debug( "Now Begin To Check Update" );
			if( isCheck )
				mHandler.sendEmptyMessage( MGR_CHECK_VERSION );

			if( getJsonContent(  ) )
			{
				if( isUpdate() )
				{
					mHandler.sendEmptyMessage( MGR_DO_UPGRADE );
				}
				else
				{
					if( isCheck )
						mHandler.sendEmptyMessage( MGR_NEED_NOT_UPGRADE );
				}
			}
			else
			{
				if( isCheck )
					mHandler.sendEmptyMessage( MGR_ERROR_GET_VERSION );
			}
		}
	};

	/**
	 * A Handler built without a Looper binds to the thread that creates it; since the instance is
	 * created during class initialization, that is the thread that first uses SoftUpdateManager,
	 * which needs a Looper.
	 */
	private SoftUpdateManagerHandler mHandler = new SoftUpdateManagerHandler( this );

	/**
	 * Reaches the manager through a weak reference and drops the message when it is gone.
	 */
	static class SoftUpdateManagerHandler extends Handler
	{
		WeakReference<SoftUpdateManager> mSoftUpdateManager;

		SoftUpdateManagerHandler( SoftUpdateManager activity )
		{
			mSoftUpdateManager = new WeakReference<SoftUpdateManager>( activity );
		}

		@Override
		public void handleMessage( Message msg )
		{
			SoftUpdateManager theSoftUpdateManager = mSoftUpdateManager.get();
			if( theSoftUpdateManager != null )
			{
				switch( msg.what )
				{
					case MGR_CHECK_VERSION:
						theSoftUpdateManager.checkDialog = new ProgressDialog( theSoftUpdateManager.context );
						theSoftUpdateManager.checkDialog.setMessage( "正在获取最新版本信息，请稍后..." );
						theSoftUpdateManager.checkDialog.setCanceledOnTouchOutside( false );
						theSoftUpdateManager.checkDialog.show();
						mlogger.debug( "Checking version..." );
						break;

					case MGR_DO_UPGRADE:
						mlogger.info( "Do upgrad, new version is {}", theSoftUpdateManager.newVerionName );
						theSoftUpdateManager.cancelDialog( theSoftUpdateManager.checkDialog );
						theSoftUpdateManager.doNewVersionUpdate();
						break;

					// Only the title changes, because the dialog uses spinner style; arg1 is a
					// percentage from 0 to 100.
					case MGR_DOWNLOAD_PERCENT:
						theSoftUpdateManager.mProgressDialog.setTitle( "正在下载(" + msg.arg1 + ")%" );
						mlogger.debug( "Downing {}%", msg.arg1 );
						break;

					case MGR_NEED_NOT_UPGRADE:
						theSoftUpdateManager.cancelDialog( theSoftUpdateManager.checkDialog );
						mlogger.debug( "We needn't upgrade the APP" );
						Utils.alert( theSoftUpdateManager.context, "版本更新", "当前是最新版本:" + Utils.getVerName( theSoftUpdateManager.context ) + "版", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								
							}
						} );
						break;

					case MGR_INSTALL_APK:
						mlogger.debug( "Install apk", msg.arg1 );
						theSoftUpdateManager.cancelDialog( theSoftUpdateManager.mProgressDialog );
						theSoftUpdateManager.installAPK();
						break;

					case MGR_ERROR_DOWNLOAD_FAIL:
						mlogger.warn( "AKP download failed!" );
						theSoftUpdateManager.cancelDialog( theSoftUpdateManager.mProgressDialog );
						Utils.showInfo( theSoftUpdateManager.context, "下载失败" );
						break;

					case MGR_ERROR_NO_SDCARD:
						theSoftUpdateManager.cancelDialog( theSoftUpdateManager.mProgressDialog );
						mlogger.error( "SD卡没有挂载，无法下载安装文件" );
						Utils.showInfo( theSoftUpdateManager.context, "无法下载安装文件，请检查SD卡是否挂载" );
						break;
					case MGR_ERROR_GET_VERSION:
						theSoftUpdateManager.cancelDialog( theSoftUpdateManager.checkDialog );
						mlogger.error( "Can not get version info！" );
						Utils.showInfo( theSoftUpdateManager.context, "无法获取版本信息" );
						break;
				}
			}
		}
	}

	/**
	 * Compares dotted names numerically part by part, and the first differing part decides: new
	 * 1.10 against current 1.9 gives 10 > 9, so true, where string order would say otherwise.
	 * Equal names, a null name or a non-numeric part give false.
	 */
	private boolean isUpdate()
	{
		if( newVerionName == null || getVerName( context ) == null )
		{
			mlogger.error( "Can not compare version,newVerionName is {}, current Version is {}", newVerionName, getVerName( context ) );
			return false;
		}
		String[] newVerNameStrs = newVerionName.split( "\\." );
		String[] currVerNameStrs = getVerName( context ).split( "\\." );

		mlogger.debug( "Current Version is {}, and the Lastest Vsersion is {}", getVerName( context ), newVerionName );

		try
		{
			// A part one of the names lacks counts as 0, so 1.0.0.1 is newer than 1.0.0
			for( int i = 0, len = Math.max( newVerNameStrs.length, currVerNameStrs.length ); i < len; i++ )
			{
				int newVerCode = i < newVerNameStrs.length ? Integer.parseInt( newVerNameStrs[ i ] ) : 0;
				int currVerCode = i < currVerNameStrs.length ? Integer.parseInt( currVerNameStrs[ i ] ) : 0;
				if( newVerCode > currVerCode )
				{
					return true;
				}
				if( newVerCode < currVerCode )
				{
					return false;
				}
			}
		}
		catch( NumberFormatException e )
		{
			mlogger.error( "Can not compare version,newVerionName is {}, current Version is {}", newVerionName, getVerName( context ) );
		}
		return false;
	}

	/**
	 * Returns null when the package lookup fails or the package has no versionName, which isUpdate
	 * treats as "cannot compare".
	 */
	private String getVerName( Context context )
	{
		String verName = null;
		try
		{
			verName = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionName;
		}
		catch( PackageManager.NameNotFoundException e )
		{
			mlogger.error( "An Error happened when Getting Current Version", e );
		}
		return verName;
	}

}
