package com.zalvoria.simpletorch.home;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.zalvoria.torch.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;
import com.velmerex.mgr.DownloadFromNotifyService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MyPushIntentService extends UmengBaseIntentService {

	private static final String TAG = MyPushIntentService.class.getName();
	static final int[] IconIds = { R.id.AppIconNotify1, R.id.AppIconNotify2,
			R.id.AppIconNotify3, R.id.AppIconNotify4, R.id.AppIconNotify5 };
	static final int[] TextIds = { R.id.AppIconText1, R.id.AppIconText2,
			R.id.AppIconText3, R.id.AppIconText4, R.id.AppIconText5 };
	static final int[] ClickIds = { R.id.AppIconBtn1, R.id.AppIconBtn2,
			R.id.AppIconBtn3, R.id.AppIconBtn4, R.id.AppIconBtn5 };
	ArrayList<notifyItem> mDataList = new ArrayList<notifyItem>();

	@Override
	protected void onMessage(Context context, Intent intent) {
		super.onMessage(context, intent);
		try {
			String message = intent.getStringExtra("body");
			UMessage msg = new UMessage(new JSONObject(message));
			UTrack.getInstance(context).trackMsgClick(msg);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (msg.custom != null && msg.custom.length() != 0) {
					analyticJson(msg.custom);
					OpenNotifycation();
				}
			}
		} catch (Exception e) {
			Log.v(TAG, String.valueOf(e.getMessage()));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String strDownload = intent.getStringExtra("downloadalarm");
		if(strDownload != null && "true".equals(strDownload)){
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					DownloadAlarmApp();
				}
			});
			thread.start();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void analyticJson(String result) {
		if (mDataList != null) {
			mDataList.clear();
		}
		try {

			JSONObject jsonObject = new JSONObject(result);
			String strType = jsonObject.getString("displayType");
			JSONArray jsonArray = jsonObject.getJSONArray("body");

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jo = (JSONObject) jsonArray.opt(i);
				if (jo == null) {
					continue;
				}

				int nId = Integer.parseInt(jo.getString("id"));
				notifyItem tmpItem = GetSoftDetails(nId);
				if (tmpItem.nId == 0) {
					continue;
				} else {
					tmpItem.nType = Integer.parseInt(strType);
				}

				if (jo.has("name") && jo.getString("name") != null) {
					tmpItem.strName = jo.getString("name");
				}
				if (jo.has("desc") && jo.getString("desc") != null) {
					tmpItem.strDesc = jo.getString("desc");
				}
				if (jo.has("downurl") && jo.getString("downurl") != null) {
					tmpItem.strUrl = jo.getString("downurl");
				}
				if (jo.has("iconurl") && jo.getString("iconurl") != null) {
					tmpItem.strIcon = jo.getString("iconurl");
					tmpItem.strIcon = tmpItem.strIcon.trim();
				}
				mDataList.add(tmpItem);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private class notifyItem {
		String strDesc;
		String strIcon;
		String strName;
		String strUrl;
		String strPName;
		int nId = 0;
		int nType = 0;
	}

	private notifyItem GetSoftDetails(int nId) {
		notifyItem tmpItem = new notifyItem();
		String strUrl = new StringBuilder()
				.append("http://intf1.zsall.mobilem.360.cn/zsintf/getDownloadUrl?soft_ids=")
				.append(nId).toString();
		String strInfo = executeHttpGet(strUrl);
		if (strInfo == null || strInfo.length() == 0) {
			return tmpItem;
		}

		InputStream httpString = new ByteArrayInputStream(strInfo.getBytes());
		Document doc = null;

		DocumentBuilder builder = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// 禁止DOCTYPE声明，防止外部实体注入
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			factory.setExpandEntityReferences(false);
		}
		// 通过工厂方法生成解析器
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return tmpItem;
		}

		try {
			doc = builder.parse(httpString);
		} catch (SAXException e) {
			e.printStackTrace();
			return tmpItem;
		} catch (IOException e) {
			e.printStackTrace();
			return tmpItem;
		}

		Element rootElement = doc.getDocumentElement(); // 得到根元素

		NodeList def = rootElement.getElementsByTagName("softs");
		if (def == null) {
			return tmpItem;
		}

		Node msg1 = def.item(0); // 得到第一条目录
		if (msg1 == null) {
			return tmpItem;
		}

		def = msg1.getChildNodes(); // 获取目录下元素项集合
		if (def == null) {
			return tmpItem;
		}

		msg1 = def.item(0);
		if (msg1 == null) {
			return tmpItem;
		}

		def = msg1.getChildNodes(); // 获取目录下元素项集合
		if (def == null) {
			return tmpItem;
		}

		for (int i = 0; i < def.getLength(); i++) { // 循环遍历子节点
			Node msg = def.item(i);
			if (msg == null) {
				continue;
			}
			// 得到节点名称
			String tag = msg.getNodeName();
			if ("vname".equals(tag)) {
				tmpItem.strName = msg.getFirstChild().getNodeValue();
			} else if ("icon".equals(tag)) {
				tmpItem.strIcon = msg.getFirstChild().getNodeValue();
			} else if ("durls".equals(tag)) {
				tmpItem.strUrl = msg.getFirstChild().getNodeValue();
			} else if ("dname".equals(tag)) {
				tmpItem.strPName = msg.getFirstChild().getNodeValue();
			}
		}
		if (tmpItem.strUrl != null && tmpItem.strUrl.length() > 0) {
			tmpItem.nId = nId;
		}
		return tmpItem;
	}

	public String executeHttpGet(String strUrl) {
		String strResult = null;
		HttpURLConnection connection = null;
		InputStreamReader inReader = null;

		try {
			URL url = null;
			// 创建URL对象
			try {
				url = new URL(strUrl);
			} catch (Exception e) {
				e.printStackTrace();
				return strResult;
			}
			try {
				connection = (HttpURLConnection) url.openConnection();
				inReader = new InputStreamReader(connection.getInputStream());
				BufferedReader bufReader = new BufferedReader(inReader);
				StringBuffer strBuffer = new StringBuffer();
				String line = null;
				while ((line = bufReader.readLine()) != null) {
					strBuffer.append(line);
				}
				strResult = strBuffer.toString();

			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (inReader != null) {
				try {
					inReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return strResult;
	}

	private String FilterPdownUrl(String strUrl) {
		String strDownloadUrl = strUrl.trim();
		String strLowerUrl = strDownloadUrl.toLowerCase();
		if (strLowerUrl.startsWith("pdown://")) {
			int nPos = strLowerUrl.indexOf("pdown://http://");
			if (nPos >= 0)
				nPos += 8;
			else {
				nPos = strLowerUrl.indexOf("|http://");
				if (nPos >= 0) {
					nPos++;
				}
			}

			if (nPos > 0) {
				int nPosParam = strDownloadUrl.indexOf("|", nPos);
				if (nPosParam > nPos) {
					strDownloadUrl = strDownloadUrl
							.substring(nPos, nPosParam);
				} else {
					strDownloadUrl = strDownloadUrl.substring(nPos);
				}
			} else {
				strDownloadUrl = null;
			}
		}
		return strDownloadUrl;
	}

	private void OpenNotifycation() {
		MobclickAgent.onEvent(this, "show_notifycation");

		if (mDataList.isEmpty() || mDataList.size() > 5) {
			return;
		}

		if (mDataList.size() == 1 && mDataList.get(0).nType < 2) {
			OpenNomalNotifycation();
			return;
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this);
		
		RemoteViews contentViews = new RemoteViews(getPackageName(),
				R.layout.activity_notify);
		for (int n = 0; n < mDataList.size(); n++) {
			contentViews.setTextViewText(TextIds[n], mDataList.get(n).strName);
			contentViews.setTextColor(TextIds[n],
					getResources().getColor(R.color.white));
			Bitmap bmpIcon = getImageBitmap(mDataList.get(n).strIcon);
			contentViews.setImageViewBitmap(IconIds[n], bmpIcon);
			PendingIntent pIntentItem = getNotifyPendingIntent(mDataList.get(n), bmpIcon);
			contentViews.setOnClickPendingIntent(ClickIds[n], pIntentItem);
			
		}

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContent(contentViews);
		Notification notification = builder.build();
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		manager.notify(11, notification);
	}
	
	private void OpenNomalNotifycation() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this);
		
		RemoteViews contentViews = new RemoteViews(getPackageName(),
				R.layout.activity_notify_single);
		
		notifyItem item = mDataList.get(0);
		String strPNameReal = item.strPName;
		if(strPNameReal != null && strPNameReal.endsWith(".apk")){
			strPNameReal = strPNameReal.substring(0, strPNameReal.length()-4);
			if (strPNameReal != null && checkApp(strPNameReal)) {
				return ;
			}
		}
		
		contentViews.setTextViewText(R.id.AppIconTextName, item.strName);
		contentViews.setTextViewText(R.id.AppIconTextDesc, item.strDesc);
		Bitmap bmpIcon = getImageBitmap(item.strIcon);
		contentViews.setImageViewBitmap(R.id.AppIconNotify, bmpIcon);
		if(item.nType == 0){
			contentViews.setViewVisibility(R.id.appBtnRight, View.GONE);
		}
		else{
			PendingIntent pIntentItem = getNotifyPendingIntent(item, bmpIcon);
			contentViews.setOnClickPendingIntent(R.id.appBtnRight, pIntentItem);
			
		}
		
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent pIntent = getNotifyPendingIntent(item, bmpIcon);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContent(contentViews);
		builder.setContentIntent(pIntent);
		Notification notification = builder.build();
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		manager.notify(10, notification);
	}
	
	private PendingIntent getNotifyPendingIntent(notifyItem item, Bitmap bmpIcon){
		String strUrlHttp = FilterPdownUrl(item.strUrl);
		Intent notificationIntent = new Intent();
		notificationIntent.setClass(MyPushIntentService.this, DownloadFromNotifyService.class);
		Bundle bundle = new Bundle();
		bundle.putString("downurl", strUrlHttp);
		bundle.putString("imageurl", item.strIcon);
		bundle.putString("name", item.strName);
		bundle.putString("pname", item.strPName);
		
		bundle.putParcelable("image", bmpIcon);
		
		notificationIntent.putExtras(bundle);
		PendingIntent pIntent = PendingIntent.getService(this, item.nId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		return pIntent;
	}

	private Bitmap getImageBitmap(String url) {
		Bitmap bm = null;
		try {
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
		} catch (IOException e) {
			Log.v(TAG, "Error getting bitmap", e);
		}
		return bm;
	}
	
	private boolean checkApp(String packageName) {
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(
					packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			if (info != null) {
				return true;
			} else {
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	private void DownloadAlarmApp(){
		int nId = 2356089;
		notifyItem item = GetSoftDetails(nId);
		if (item.nId == 0) {
			return;
		}
		
		String strUrlHttp = FilterPdownUrl(item.strUrl);
		Intent notificationIntent = new Intent();
		notificationIntent.setClass(MyPushIntentService.this, DownloadFromNotifyService.class);
		Bundle bundle = new Bundle();
		bundle.putString("downurl", strUrlHttp);
		bundle.putString("imageurl", item.strIcon);
		bundle.putString("name", item.strName);
		bundle.putString("pname", item.strPName);
		Bitmap bmpIcon = getImageBitmap(item.strIcon);
		bundle.putParcelable("image", bmpIcon);
		
		notificationIntent.putExtras(bundle);
		startService(notificationIntent);
	}
}
