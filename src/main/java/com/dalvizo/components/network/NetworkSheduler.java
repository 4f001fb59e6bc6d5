package com.dalvizo.components.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

/**
 * Отслеживает изменения сетевого подключения и уведомляет зарегистрированные запросы.
 * CallRequest используется для вызовов запросов <code>NetworkSheduler.addCallRequest({@link CallRequest})</code>. 
 * */
public class NetworkSheduler extends BroadcastReceiver{
	
	/**
	 * Shared by every instance. onReceive walks this list directly, so call() and nonAvailable()
	 * must not add or remove requests.
	 */
	static ArrayList<CallRequest> callRequest = new ArrayList<CallRequest>();
	private static boolean isConnect = true;
	private static boolean isChangeWifiOrMobile = false;
	private static boolean isDontConnect = false;
	private static boolean previousWIFI = false;
	/**
	 * Starts false. Together with previousWIFI it holds the state seen by the previous isConnected
	 * call.
	 */
	private static boolean previousMobile;
	static Context context;
	
	static NetworkSheduler instance;
	
	
	/**
	 * Возвращает экземпляр с заданным контекстом
	 * */
	public static NetworkSheduler getInstance(Context context) {
		NetworkSheduler res =  NetworkSheduler.instance;
		if(res==null){
			res = new NetworkSheduler();
			// The context is stored in a static field, so it applies to every instance and to the
			// static helpers.
			res.setContext(context);
		}
		return res;
	}
	
	/**
	 * Метод первичной проверки сети. Возвращает <code>true/false</code>.
	 * */
	public boolean isConnected(){
		
		isConnect = false;
		ConnectivityManager connectivityManager = null;
		// Without a context nothing can be queried, so this reports not connected.
		if (NetworkSheduler.getContext() != null){
			connectivityManager = (ConnectivityManager)NetworkSheduler.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		}else {
			return isConnect;
		}
		connectivityManager.getActiveNetworkInfo();
		
		//если раньше было мобильное подключение и сейчас оно есть, то обновляем
		if(isMobileInternetActive() && previousMobile){
			isConnect = true;
			isChangeWifiOrMobile = true;
		}
		//& по WI-FI
		else if (isWifiActive() && previousWIFI) {
				isConnect = true;
				isChangeWifiOrMobile = true;
		}
		//если к мобильному подключению добавился WI-FI
		else if(isMobileInternetActive() && previousMobile && isWifiActive() && !previousWIFI){
			isConnect = true;
			isChangeWifiOrMobile = true;
		}
		//если мобильное подключение пропало, а WI-FI появился
		else if(previousMobile && !isMobileInternetActive() && isWifiActive() && !previousWIFI){
			isConnect = true;
			isChangeWifiOrMobile = true;
		}
		else if(isMobileInternetActive()){
			isConnect = true;
			isChangeWifiOrMobile = false;
		}
		//если Wi-Fi & Mobile потерян
		else if(!isWifiActive() && !isMobileInternetActive()){
			if(previousMobile == false && previousWIFI == false){
				isConnect = false;
				isDontConnect = true;
			}else{
				isChangeWifiOrMobile = false;
				isDontConnect = false;
				isConnect = false;
			}
		}
		else{
			isConnect = true;
			isChangeWifiOrMobile = false;
		}
		// Updated last, so every branch above compares the current state with the previous call.
		previousWIFI = isWifiActive();
		previousMobile = isMobileInternetActive();

		return isConnect;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The helpers below dereference the static context, so nothing runs until a context is
		// set.
		if (NetworkSheduler.getContext() == null){
			return;
		}
			//получаем состояние подключения
			isConnect = isConnected();
			//если подключение есть, то выполняем все запросы заброшенные в callRequest
			if(isConnect && !isChangeWifiOrMobile){

				for(CallRequest cr:NetworkSheduler.callRequest)
					cr.call();
			}else if(!isConnect && !isDontConnect){
				isConnect = true;
				for(CallRequest cr:NetworkSheduler.callRequest)
					cr.nonAvailable();
			}
	}

	/**
	 * @returns true- если подключена сеть WI-FI
	 * */
	private boolean isWifiActive(){
		NetworkInfo ni = ((ConnectivityManager) NetworkSheduler.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A device without wifi network info counts as not connected.
		boolean result = ni != null ? ni.isConnected() : false;
		return result;
	}
	
	/**
	 * @returns true- если подключен мобильный интернет
	 * */
	private boolean isMobileInternetActive(){
		NetworkInfo ni = null;
		ConnectivityManager cm = (ConnectivityManager) NetworkSheduler.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as no mobile data.
		if (cm == null) {
			return false;
		}
		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// A device without mobile network info counts as not connected.
		boolean result = ni != null ? ni.isConnected() : false;
		return result;
	}

	
		public void setContext(Context context){
			NetworkSheduler.context = context;
		}
		
		/**
		 * Устанавливает CallRequest в {@link ArrayList} 
		 * */
		public static void addCallRequest(CallRequest req){
			// Duplicates are kept, and a request added twice runs twice.
			callRequest.add(req);
		}
		/**
		 * Удаляет CallRequest из {@link ArrayList}
		 * */
		public static void removeCallRequest(CallRequest req){
			// Removes only the first equal entry.
			callRequest.remove(req);
		}
		
		public static Context getContext(){
			return NetworkSheduler.context;
		}
}
