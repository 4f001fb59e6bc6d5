/*
 * Models a catalog category: id, name, importance rank, sort value, parent id, its own products, a
 * list of child categories and a bitmap image. The image comes one of two ways: getImage decodes a
 * bundled drawable picked by id unless dynamicly is set, while download fetches the base URL plus
 * imagePath on a new thread, caches the bitmap through setImage and reports to photoLoadListener.
 * setCId also derives importance from the id. getAllCategories and getCategories sort the same
 * child list in place with different comparators, so the last call decides the order that every
 * holder of that list sees.
 */
package com.dalvizo.models.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvizo.CCApplication;
import com.dalvizo.CategoryComparator;

import com.dalvizo.R;
import com.dalvizo.components.sort.CategorySort;
import com.dalvizo.controllers.fragments.listener.PhotoLoadListener;
import com.dalvizo.models.Item;

import java.io.InputStream;
import java.net.URL;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class Category {
	protected int cId;
	protected String name;
	public int importance;
	/**
	 * The default listener does nothing, so download can run before setPhotoLoadListener without a
	 * null check.
	 */
	protected PhotoLoadListener photoLoadListener=new PhotoLoadListener() {
		
		@Override
		public void success(Bitmap image) {
			
		}
		
		@Override
		public void error(Exception e) {
			
		}
	};
	/**
	 * Cached bitmap; once non-null, getImage returns it without decoding again.
	 */
	protected Bitmap image=null;

	protected int parentId;
	protected int sort;

	/**
	 * The context is what getImage uses to reach the app resources when decoding drawables.
	 */
	public Category(Context context) {
		this.context = context;
	}

	private String imagePath;

	public int getcId() {
		return cId;
	}

	public String getName() {
		
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public int getImportance() {
		return importance;
	}

	public void setImportance(int importance) {
		this.importance = importance;
	}

	/**
	 * Only ids 0, 10, 14, 219, 333, 326, 303 and 15 map to a drawable, for example 14 and 219 both
	 * give suv. Any other id, or a dynamic category not yet downloaded, returns null, and a null
	 * result is not cached, so the next call checks again.
	 */
	public Bitmap getImage() {
		if (image!=null) return image;
		if(!getDynamicly())
			switch (cId){
				case 0:
					image =BitmapFactory.decodeResource(context.getResources(), R.drawable.promo);
					break;
				case 10:
					image =BitmapFactory.decodeResource(context.getResources(), R.drawable.all);
					break;
				case 14:
				case 219:
					image =BitmapFactory.decodeResource(context.getResources(), R.drawable.suv);
					break;
				case 333:
					image =BitmapFactory.decodeResource(context.getResources(), R.drawable.home);
					break;
				case 326:
					image =BitmapFactory.decodeResource(context.getResources(), R.drawable.beauty);
					break;
				case 303:
					image =BitmapFactory.decodeResource(context.getResources(), R.drawable.health);
					break;
				case 15:
					image =BitmapFactory.decodeResource(context.getResources(), R.drawable.popular);
					break;
			}

		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}
	Context context;
	private ArrayList<Item> products=new ArrayList<Item>();
	public void addProduct(Item product){
		products.add(product);
	}
	/**
	 * Collects the products of the direct child categories only; this category's own products list
	 * is not included.
	 */
	public ArrayList<Item> getAllProducts(){
		ArrayList<Item> out=new ArrayList<>();
		for(Category category:categories)
			out.addAll(category.getProducts());
		return out;
	}
	/**
	 * Goes one level deep: a category with children contributes its children's products instead of
	 * its own, and one without children contributes its own. Calling getAllCategories also
	 * re-sorts each child list as a side effect.
	 */
	public static ArrayList<Item> getAllProduct(ArrayList<Category> categories){
		ArrayList<Item> out=new ArrayList<>();
		for(Category category:categories){
			if(category.getAllCategories().size()>0){
				for(Category category1:category.getAllCategories())
					out.addAll(category1.getProducts());
			}else
				out.addAll(category.getProducts());
		}
		return out;
	}
	ArrayList<Category> categories=new ArrayList<>();
	public void addCategory(Category category){
		categories.add(category);
	}
	/**
	 * Sorts the shared list in place and returns that same list, not a copy.
	 */
	public ArrayList<Category> getAllCategories(){
		final Comparator<Category> comparator = new CategoryComparator();
		Collections.sort(categories, comparator);
		return categories;
	}
	public ArrayList<Category> getCategories(){
		final Comparator<Category> comparator = new CategorySort();
		Collections.sort(categories, comparator);
		return categories;
	}

	/**
	 * Iterates over a copy so that removing from categories does not break the loop; every child
	 * whose name equals this category's name is removed, duplicates included.
	 */
	public void remove() {
		ArrayList<Category> categoriesD=new ArrayList<>(categories);
		for (Category category:categoriesD)
			if(category.name.equals(name))categories.remove(category);
	}
	/**
	 * Importance is set only for the listed ids, for example setCId(219) gives 5; any other id
	 * leaves the previous importance unchanged.
	 */
	public void setCId(int i) {
		cId=i;
		switch (cId){
			case 10:
				importance=1;
			break;
			case 11:
				importance=2;
			break;
			case 12:
				importance=4;
			break;
			case 219:
				importance=5;
			break;
			case 13:
				importance=3;
			break;
			case 15:
				importance=7;
			break;
			case 0:
				importance=6;
			break;
		}
	}
	/**
	 * Stores the given list itself, so later addProduct calls also add to the caller's list.
	 */
	public void setProducts(ArrayList<Item> products){
		this.products=products;
	}

	public ArrayList<Item> getProducts() {
		return products;
	}
	public void setPhotoLoadListener(PhotoLoadListener photoLoadListener){
		this.photoLoadListener=photoLoadListener;
	}
	public void setImagePath(String imagePath){
		this.imagePath=imagePath;
	}
	/**
	 * Each call starts its own thread and builds a new client that handles http on port 80 and
	 * https on port 443. The listener runs on that background thread, not the UI thread. Any
	 * failure, from building the URL to reading the body, reaches error instead. If the body
	 * cannot be decoded, decodeStream returns null, and both the cache and success receive null.
	 */
	public void download(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(CCApplication.getBaseURL()+getImagePath());

					SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

					HttpParams params = new BasicHttpParams();
					HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
					HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
					HttpProtocolParams.setUseExpectContinue(params, true);

					SchemeRegistry registry = new SchemeRegistry();
					registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					registry.register(new Scheme("https", sf, 443));

					ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

					DefaultHttpClient httpClient = new DefaultHttpClient(ccm, params);
					HttpResponse execute = httpClient.execute(new HttpGet(url.toString()));
					InputStream content = execute.getEntity().getContent();
					Bitmap photo= BitmapFactory.decodeStream(content);
					setImage(photo);
					photoLoadListener.success(photo);
				} catch (Exception e) {
					photoLoadListener.error(e);
				}
			}
		}).start();
	}

	public String getImagePath() {
		return imagePath;
	}

	public Boolean getDynamicly() {
		return dynamicly;
	}

	public void setDynamicly(Boolean dynamicly) {
		this.dynamicly = dynamicly;
	}

	/**
	 * False by default, so getImage uses the bundled drawables until setDynamicly(true).
	 */
	private Boolean dynamicly=false;

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public int getParentId() {
		return parentId;
	}

	public int getSort(){
		return sort;
	}

	public void setSort(int sort){
		this.sort=sort;
	}
}
