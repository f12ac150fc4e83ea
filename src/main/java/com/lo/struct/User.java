/*
 * Holds one saved login account with its server host, port, password choice, last-login time and
 * head portrait. The portrait is kept both as raw bytes, which survive serialization, and as a
 * transient Bitmap; each setter keeps the two in step, and getHeadPortraitBitmap decodes the bytes
 * again when the Bitmap is missing, such as after deserialization.
 */
package com.lo.struct;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class User implements Serializable{

	private String userName;
	private String passWord;
	private String loginHost;
	private boolean isSavePasswd;
	private int port;
	private long lastLoginTS;
	private byte[] headPortraitBytes;
	/** Not serialized: Bitmap is not Serializable; it is decoded again from headPortraitBytes. */
	private transient Bitmap headPortraitBitmap;
	
	/**
	 * New accounts start with a built-in default host and port 8010 until setters replace them.
	 */
	public User(){
		loginHost = "203.0.113.10";
		port = 8010;
	}
	
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassWord() {
		return passWord;
	}
	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}
	public String getLoginHost() {
		return loginHost;
	}
	public void setLoginHost(String loginHost) {
		this.loginHost = loginHost;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public boolean isSavePasswd() {
		return isSavePasswd;
	}
	public void setSavePasswd(boolean isSavePasswd) {
		this.isSavePasswd = isSavePasswd;
	}
	public long getLastLoginTS() {
		return lastLoginTS;
	}
	public void setLastLoginTS(long lastLoginTS) {
		this.lastLoginTS = lastLoginTS;
	}
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	public byte[] getHeadPortraitBytes() {
		return headPortraitBytes;
	}
	/**
	 * Decodes right away; null bytes leave any existing Bitmap untouched, and undecodable data
	 * makes BitmapFactory return null.
	 */
	public void setHeadPortraitBytes(byte[] headPortrait) {
		this.headPortraitBytes = headPortrait;
		if(headPortraitBytes != null){
			ByteArrayInputStream isBm = new ByteArrayInputStream(  
		    		this.headPortraitBytes);
			headPortraitBitmap = BitmapFactory.decodeStream(isBm, null, null);
		}
	}
	public Bitmap getHeadPortraitBitmap() {
		if(headPortraitBitmap == null){
			setHeadPortraitBytes(headPortraitBytes);
		}
		return headPortraitBitmap;
	}
	/**
	 * Re-encodes the Bitmap as PNG so the serializable bytes match it; a null Bitmap throws at
	 * compress.
	 */
	public void setHeadPortraitBitmap(Bitmap headPortraitBitmap) {
		this.headPortraitBitmap = headPortraitBitmap;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		headPortraitBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		this.headPortraitBytes = baos.toByteArray(); 
	}

	private static final long serialVersionUID = -4326166472327519594L;

}
