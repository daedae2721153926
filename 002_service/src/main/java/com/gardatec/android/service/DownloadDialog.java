/*
 * Downloads a file from a URL on a background thread while a dialog built in code shows its
 * progress, then opens the finished file with a package-archive install intent. onCreate builds
 * the views and starts a ProgressThread, which does an HTTP GET, picks a storage directory, writes
 * the body to a file and posts INIT_PROGRESS, DOWNLOAD_PROGRESS or error codes to mHandler. The
 * handler updates the views, and on errors it schedules MSG_RETRY_DOWNLOAD three seconds later,
 * which clicks the retry button until the retry counter runs out. The thread and the retry button
 * share mIsPrevThreadExit, so a new download starts only after the previous thread's finally block
 * has run.
 */
package com.gardatec.android.service;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 创建DownloadDialog的时候需要传入下载地址URL; 如果SDcard可用存储空间小于下载文件大小, 可以另外传一个下载存储的
 * 文件夹路径fileDir(可以调用boolean DownloadDialog#isEnoughSpaceInSDcard(long fileSize) 方法判断
 * sdcard空间)
 */

public class DownloadDialog extends Dialog {
	protected Context mContext;
	/**
	 * Byte units used to pick and scale the size shown to the user.
	 */
	private static final int M = 1024 * 1024;
	private static final int K = 1024;
	/**
	 * The counter is decremented before it is checked, so 7 gives six automatic restarts: the
	 * seventh retry message takes it to 0 and shows the final failure.
	 */
	private static final int RETRY_TIMES = 7; // 可重试次数

	/**
	 * Values of Message.what, sent by ProgressThread and read by mHandler.
	 */
	protected static final int INIT_PROGRESS = 0;
	protected static final int DOWNLOAD_PROGRESS = 1;
	protected static final int MSG_SOCKET_TIMEOUT = 3;
	protected static final int MSG_RETRY_DOWNLOAD = 4;
	protected static final int MSG_IO_EXCEPTION = 5;
	protected static final int MSG_SOCKET_EXCEPTION = 6;

	private LinearLayout mDownloadInfoLayout;
	private ProgressBar mProgress;
	private TextView mDownloadHint;
	private TextView mProgressNumber;
	private TextView mProgressPercent;
	private Button mRetryBtn;
	private Button mCancelBtn;
	private TextView mDownloadResult;
	protected Thread mDownloadThread;
	protected String mFilePath;
	protected String mDownloadURL;
	protected String mFileDir;

	/**
	 * Both sizes are kept in the current display unit (KB or MB), not in bytes.
	 */
	private double mFileTotalSize;
	private double mDownloadedSize;
	private int mSizeUnit = K;
	/**
	 * Last whole percent shown; it lets views update only when the percent changes and signals
	 * completion when it reaches 100.
	 */
	private int mPrevPercent = 0;
	private String mSizeUnitString;
	protected int mRetryDownloadTimes = RETRY_TIMES;

	private final NumberFormat mPercentNumberFormat = NumberFormat
			.getPercentInstance();
	/**
	 * Prints at most two decimals, for example 1.5 as "1.5" and 2.0 as "2".
	 */
	private final DecimalFormat mSizeDecimalFormat = new DecimalFormat("###.##");

	/**
	 * Set false by the retry button before it starts a new thread, and set true in the thread's
	 * finally block.
	 */
	protected boolean mIsPrevThreadExit = true;

	public DownloadDialog(Context context) {
		super(context);
	}

	public DownloadDialog(Context context, String downloadUrl) {
		super(context);
		mDownloadURL = downloadUrl;
	}

	public DownloadDialog(Context context, String downloadUrl, String fileDir) {
		super(context);
		mDownloadURL = downloadUrl;
		mFileDir = fileDir;
		Log.d("devlog", "mFileDir = " + fileDir);
	}

	/**
	 * Builds the whole layout in code and only then starts the thread, so every view and mHandler
	 * exist before the first message can arrive.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout layout_all = new LinearLayout(getContext());
		layout_all.setOrientation(LinearLayout.VERTICAL);
		layout_all.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		mDownloadHint = new TextView(getContext());
		mDownloadHint.setPadding(10, 10, 0, 0);
		mDownloadHint.setText("正在获取下载文件大小，请稍候...");
		layout_all.addView(mDownloadHint, new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mProgress = new ProgressBar(getContext(), null,
				android.R.attr.progressBarStyleHorizontal);
		mProgress.setIndeterminate(false);
		mProgress.setMax(100);
		mProgress.setPadding(10, 0, 10, 0);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 10, 0, 0);
		lp.gravity = Gravity.CENTER;
		mProgress.setLayoutParams(lp);
		layout_all.addView(mProgress);
		
		mDownloadInfoLayout = new LinearLayout(getContext());
		mProgressPercent = new TextView(getContext());
		mProgressPercent.setPadding(10, 0, 0, 0);
		mProgressPercent.setText("0%");
		mDownloadInfoLayout.addView(mProgressPercent, new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mProgressNumber = new TextView(getContext());
		LayoutParams lp_progress_number = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp_progress_number.setMargins(50, 0, 0, 0);
		mDownloadInfoLayout.addView(mProgressNumber,
				lp_progress_number);
		
		// The info row reuses the progress bar's params, so it gets the same top margin and
		// centering.
		layout_all.addView(mDownloadInfoLayout, lp);

		mDownloadResult = new TextView(getContext());
		mDownloadResult.setText("很抱歉下载失败，请检查网络后重新下载");
		LayoutParams lp_result = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp_result.setMargins(20, 10, 0, 0);
		// Hidden until an error message from the thread makes it visible.
		mDownloadResult.setVisibility(View.GONE);
		layout_all.addView(mDownloadResult, lp_result);
		
		LinearLayout button_layout = new LinearLayout(getContext());
		button_layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		button_layout.setPadding(10, 10, 10, 5);
		
		mRetryBtn = new Button(getContext());
		mRetryBtn.setText("重新下载");
		mRetryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored while a previous thread is still running, so two threads never write the
				// same file.
				if (mIsPrevThreadExit) {
					mDownloadResult.setVisibility(View.GONE);
					mDownloadHint.setVisibility(View.VISIBLE);
					mProgress.setVisibility(View.VISIBLE);
					mDownloadInfoLayout.setVisibility(View.VISIBLE);
					mDownloadHint.setText("正在获取下载文件大小，请稍候...");
					mProgress.setProgress(0);
					mProgressPercent.setText("0%");
					mProgressNumber.setText("");
					// Resets the views to the starting state, then replaces the thread; the new
					// thread gets the same URL and handler.
					mDownloadThread.interrupt();
					mIsPrevThreadExit = false; // 如果设置为true,可能出现两个下载写同一个文件的情况
					mDownloadThread = new ProgressThread(mContext, mHandler, mDownloadURL);
					mDownloadThread.start();
				}
			}
		});
		mCancelBtn = new Button(getContext());
		mCancelBtn.setText("取消");
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Interrupting stops the read loop, and removing pending retry messages keeps a
				// scheduled retry from starting a new download after the dialog is gone.
				mDownloadThread.interrupt();
				mHandler.removeMessages(MSG_RETRY_DOWNLOAD);
				DownloadDialog.this.cancel();
			}
		});
		LinearLayout.LayoutParams lp_btn = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,1);
		lp_btn.gravity = Gravity.CENTER;
		button_layout.addView(mRetryBtn, lp_btn);
		button_layout.addView(mCancelBtn, lp_btn);
		layout_all.addView(button_layout);
		this.setContentView(layout_all);
		this.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// mContext must be set before the thread is built, because the thread uses it for Wi-Fi
		// detection and the cache dir.
		mContext = getContext();
		mDownloadThread = new ProgressThread(mContext, mHandler, mDownloadURL);
		mDownloadThread.start();
	}

	/**
	 * Chooses MB above 1 MiB, otherwise KB; for example 3,145,728 bytes becomes 3.0 MB and 512,000
	 * bytes becomes 500 KB.
	 */
	public void setFileTotalSize(double totalSize) {
		if (totalSize > M) {
			mSizeUnit = M;
			mSizeUnitString = "MB";

		} else {
			mSizeUnit = K;
			mSizeUnitString = "KB";
		}
		mFileTotalSize = totalSize / mSizeUnit;
	}

	/**
	 * Converts bytes to the chosen unit and divides by the total; for a 3 MB total, 1,572,864
	 * bytes gives 1.5 MB and 50%.
	 */
	public void setDownloadProgress(double progress) {
		mDownloadedSize = progress / mSizeUnit;

		double percent = mDownloadedSize / mFileTotalSize;
		if (mPrevPercent != (int) (percent * 100)) {
			mProgress.setProgress((int) (percent * 100));
			mProgressNumber.setText(mSizeDecimalFormat.format(mDownloadedSize)
					+ mSizeUnitString + "/"
					+ mSizeDecimalFormat.format(mFileTotalSize) + mSizeUnitString);
			mProgressPercent.setText(mPercentNumberFormat.format(percent));
			mPrevPercent = (int)(percent * 100);
		}
	
		// Reached when the thread's final message passes the full size, so percent is exactly 1.
		if (mPrevPercent == 100) {
			// Mode 644 lets other processes read the file, including the installer activity
			// started next.
			chmod("644", mFilePath);
			File appFile = new File(mFilePath);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(Uri.fromFile(appFile), "application/vnd.android.package-archive");
			getContext().startActivity(i);
			this.dismiss();
		}
	}

	/**
	 * Runs the system chmod command and waits for it to end; failures are only printed.
	 */
	public void chmod(String permission, String path) {
		try {
			String[] command = new String[] { "chmod", permission, path };
			Runtime runtime = Runtime.getRuntime();
			Process pr = runtime.exec(command);
			pr.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created with no looper argument, so it runs on the thread that builds the dialog, where the
	 * views may be touched.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT_PROGRESS:
				// arg1 carries the size in bytes as an int, and obj carries the path the thread is
				// writing to.
				int fileSize = msg.arg1;
				setFileTotalSize(fileSize);
				if (msg.obj != null) {
					mFilePath = (String) msg.obj;
				}
				mDownloadHint.setText("正在下载，请稍候...");
				break;
			case DOWNLOAD_PROGRESS:
				int downloadSize = msg.arg1;
				setDownloadProgress(downloadSize);
				break;
			// Timeout and socket errors show the same text and retry after 3000 ms.
			case MSG_SOCKET_TIMEOUT:
				mDownloadInfoLayout.setVisibility(View.GONE);
				mDownloadResult.setVisibility(View.VISIBLE);
				mDownloadResult.setText("网络连接超时，正在重试...");
				mHandler.sendEmptyMessageDelayed(
						MSG_RETRY_DOWNLOAD, 3000);
				break;
			case MSG_SOCKET_EXCEPTION:
				mDownloadInfoLayout.setVisibility(View.GONE);
				mDownloadResult.setVisibility(View.VISIBLE);
				mDownloadResult.setText("网络连接超时，正在重试...");
				mHandler.sendEmptyMessageDelayed(MSG_RETRY_DOWNLOAD, 3000);
				break;
			case MSG_RETRY_DOWNLOAD:
				// Each automatic retry uses up one attempt.
				mRetryDownloadTimes--;
				if (mRetryDownloadTimes > 0) {
					mDownloadHint.setText("正在获取下载文件大小，请稍候...");
					// Reuses the retry click handler, which restarts only if mIsPrevThreadExit is
					// true.
					mRetryBtn.performClick();
				} else {
					mDownloadHint.setVisibility(View.GONE);
					mProgress.setVisibility(View.GONE);
					mDownloadInfoLayout.setVisibility(View.GONE);
					mDownloadResult.setVisibility(View.VISIBLE);
					mDownloadResult.setText("很抱歉下载失败，请检查网络后重新下载。");
					// Resets the count so a manual retry gets the full set of automatic retries
					// again.
					mRetryDownloadTimes = RETRY_TIMES;
				}
				break;
			case MSG_IO_EXCEPTION:
				mDownloadInfoLayout.setVisibility(View.GONE);
				mDownloadResult.setVisibility(View.VISIBLE);
				mDownloadResult.setText("下载出现异常，正在重试...");
				mHandler.sendEmptyMessageDelayed(MSG_RETRY_DOWNLOAD, 3000);
				break;
			}
		}
	};

	
	/**
	 * Returns true only when external storage is mounted and its free space is strictly larger
	 * than fileSize; a StatFs failure counts as no space.
	 */
	public boolean isEnoughSpaceInSDcard(long fileSize) {
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (mounted) {
			long availableSize = 0;
			String storageDirectory = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			try {
				StatFs stat = new StatFs(storageDirectory);
				// The cast to long comes before the multiply so large cards don't overflow int;
				// for example 100,000 blocks of 4096 bytes give 409,600,000.
				availableSize = (long) stat.getAvailableBlocks() * stat
						.getBlockSize();
			} catch (RuntimeException ex) {
				return false;
			}
			if (availableSize > fileSize) {
			    return true;
			} else {
			    return false;
		    }
		}
		else {
			return false;
		}
	}
	
	/**
	 * Runs one download; it reports only through its handler and touches no views.
	 */
	private class ProgressThread extends Thread {

		Handler mHandler;
		String mUrl;
		int mTotalFileSize;
		Context mContext;
		private HttpHost mProxy = null;
		/**
		 * Size assumed when the server gives no length: 2,097,152 + 12,288 = 2,109,440 bytes.
		 */
		final int defaultSize = 2048 * 1024 + 1024 * 12;
		/**
		 * A progress message is sent at most once per 2048 new bytes, which keeps the handler
		 * queue small.
		 */
		final int mMinThreshold = 2048;
		/**
		 * Timeouts in milliseconds: 20 s to connect and 60 s between reads.
		 */
		static final int HTTP_CONNECTIONTIMEOUT = 20000;
		static final int HTTP_SOTIMEOUT = 60000;

		ProgressThread(Context ctx, Handler handler, String url) {
			mContext = ctx;
			mHandler = handler;
			mUrl = url;
		}
		
		/**
		 * Uses the system default proxy unless Wi-Fi is enabled and has a nonzero IP address; any
		 * exception leaves preferNoProxy as it was.
		 */
		private void detectProxy() {
			String host = Proxy.getDefaultHost();
			int port = Proxy.getDefaultPort();
			boolean preferNoProxy = false;
			try {
				if (mContext != null) {
					final WifiManager wifiManager = (WifiManager) mContext
							.getSystemService(Context.WIFI_SERVICE);
					if (wifiManager != null) {
						preferNoProxy = wifiManager.isWifiEnabled();
						if (preferNoProxy && wifiManager.getConnectionInfo()
								.getIpAddress() == 0) {
							preferNoProxy = false;
						}
					}
				}
			} catch (final Exception e) {
			}
			// 如果使用wifi,sdk通过路由直连.
			if (!preferNoProxy && host != null) {
				mProxy = new HttpHost(host, port);
			}
		}
		
		/**
		 * Sets the timeouts, follows redirects and registers http and https; if building the
		 * custom manager throws, it falls back to a default client with the same params.
		 */
		private HttpClient createHttpClient() {
			final HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params,
					HTTP_CONNECTIONTIMEOUT);
			HttpConnectionParams.setSoTimeout(params, HTTP_SOTIMEOUT);
			HttpClientParams.setRedirecting(params, true);
			try {
				final SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https", SSLSocketFactory
						.getSocketFactory(), 443));
				final SingleClientConnManager mgr = new SingleClientConnManager(
						params, schemeRegistry);
				return new DefaultHttpClient(mgr, params);
			} catch (Exception e) {
				return new DefaultHttpClient(params);
			}
		}

		@Override
		public void run() {
			detectProxy();
			// Keeps the leading slash, for example "/app.apk", so the name can be appended
			// directly to a directory path.
			String filename = mUrl.substring(mUrl.lastIndexOf("/"));
			HttpClient httpClient = null;
			HttpResponse httpResp = null;
			HttpGet getRequest = null;
			int status = 0;
			FileOutputStream fos = null;
			InputStream inputStream = null;

			try {
				httpClient = createHttpClient();

				if (mProxy != null) {
					httpClient.getParams().setParameter(
							ConnRoutePNames.DEFAULT_PROXY, mProxy);
				}
				getRequest = new HttpGet(mUrl);
				getRequest.setHeader("Accept-Encoding", "deflate");
				httpResp = httpClient.execute(getRequest);
				status = httpResp.getStatusLine().getStatusCode();
				// Only 200 and 206 are read; any other status is reported as an IO error, which
				// leads to a retry.
				if (status == HttpStatus.SC_OK || status == HttpStatus.SC_PARTIAL_CONTENT) {
					HttpEntity entity = httpResp.getEntity();
					inputStream = entity.getContent();
					if (inputStream != null) {
						// getContentLength is -1 when the length is unknown, so the size falls
						// back below.
						int fileSize = (int) entity.getContentLength();
						Log.d("devlog", "mProxy =" + mProxy);
						Log.d("devlog", "fileSize = " + fileSize);
						if (fileSize <= 0) {
							if (mTotalFileSize > 0) {
								fileSize = mTotalFileSize;
							} else {
								fileSize = defaultSize;
							}
						}
						
						// Directory order: an explicit mFileDir, then external storage if it has
						// room, then the app's cache dir.
						String cachePath = null;
						if (mFileDir != null) {
							cachePath = mFileDir;
							File dir = new File(cachePath);
							dir.mkdirs();
						} else if (isEnoughSpaceInSDcard(fileSize)) {
							cachePath = Environment
									.getExternalStorageDirectory()
									.getAbsolutePath();
						} else {
							cachePath = mContext.getCacheDir()
									.getAbsolutePath();
						}

						String path = cachePath + filename;
						File file = new File(path);
						// Removes a leftover file from an earlier attempt so the download starts
						// from zero.
						if (file.exists() || file.isDirectory()) {
							file.delete();
						}
						boolean createFileSuccess = file.createNewFile();
						// If the name cannot be created, it tries a prefixed name; substring(1)
						// drops the slash, so "/app.apk" becomes cachePath + "/" + prefix +
						// "app.apk".
						if (!createFileSuccess) {
							path = cachePath + "/TenpayPrefix" + filename.substring(1);
							file = new File(path);
							file.createNewFile();
						}
						Log.d("devlog", "file path= " + path);
						fos = new FileOutputStream(file);

						int downloadedSize = 0;
						int prevDownloadSize = 0;
						byte[] buffer = new byte[1024];
						int count = 0;
						// Sent before any progress message, so the handler sets mFilePath and the
						// unit before it computes percents.
						Message msg = Message.obtain(mHandler,
								INIT_PROGRESS, fileSize, -1);
						msg.obj = path;
						mHandler.sendMessage(msg);
						// The interrupt flag is checked before each 1 KB read; read returns -1 at
						// the end of the stream, which ends the loop.
						while ((!isInterrupted())
								&& ((count = inputStream.read(buffer)) > 0)) {
							fos.write(buffer, 0, count);
							downloadedSize += count;
							// 100% is left to the message after the last byte: it starts the install
							if ((downloadedSize - prevDownloadSize) >= mMinThreshold && downloadedSize < fileSize) {
								msg = Message.obtain(
										mHandler,
										DOWNLOAD_PROGRESS,
										downloadedSize, -1);
								mHandler.sendMessage(msg);
								prevDownloadSize = downloadedSize;
							}
						}
						// An interrupted thread sends nothing, so a cancelled or replaced download
						// never starts the install.
						if (!isInterrupted()) {
							// A known length with fewer bytes received, such as 600,000 of
							// 1,000,000, is thrown as an IOException and handled by the IO catch
							// below, which retries.
							if (entity.getContentLength() > 0 && downloadedSize < fileSize) {
								throw new IOException("connection closed after " + downloadedSize + " of " + fileSize + " bytes");
							}
							// Reports the full size rather than the byte count, so the handler
							// reaches 100% and starts the install even when the size was only
							// assumed.
							msg = Message.obtain(mHandler,
									DOWNLOAD_PROGRESS, fileSize, -1);
							mHandler.sendMessage(msg);
						}
					} else {
						mHandler.sendEmptyMessage(MSG_IO_EXCEPTION);
					}
				} else {
					mHandler.sendEmptyMessage(MSG_IO_EXCEPTION);
				}

			} catch (ClientProtocolException e) {
				// Each catch posts only when not interrupted, so a cancelled or replaced thread
				// does not schedule another retry.
				if (!isInterrupted()) {
					mHandler.sendEmptyMessage(MSG_SOCKET_EXCEPTION);
				}
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				if (!isInterrupted()) {
					mHandler.sendEmptyMessage(MSG_SOCKET_TIMEOUT);
				}
				e.printStackTrace();
			} catch (SocketException e) {
				if (!isInterrupted()) {
					mHandler.sendEmptyMessage(MSG_SOCKET_EXCEPTION);
				}
				e.printStackTrace();
			} catch (IOException e) {
				if (!isInterrupted()) {
					mHandler.sendEmptyMessage(MSG_IO_EXCEPTION);
				}
				e.printStackTrace();
			} finally {
				// Set first in finally, so the retry button accepts clicks even if the cleanup
				// below throws.
				mIsPrevThreadExit = true;
				if (httpClient != null) {
					// Shutting down the connection manager releases the connection held by this
					// one-use client.
					httpClient.getConnectionManager().shutdown();
					httpClient = null;
				}

				try {
					if (fos != null) {
						fos.close();
						fos = null;
					}

					if (inputStream != null) {
						inputStream.close();
						inputStream = null;
					}

				} catch (IOException e) {
					if (!isInterrupted()) {
						mHandler.sendEmptyMessage(MSG_IO_EXCEPTION);
					}
				}
			}

		}
	}
}
