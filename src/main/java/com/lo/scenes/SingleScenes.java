/*
 * Holds one scene: an id, a name, an icon kept both as a bitmap and as JPEG bytes, an optional
 * bound device and button pair, and a list of device actions. addActionCmd, delActionCmd,
 * removeActionByDevId and sendModifyScenesNetCMD also pack a binary packet and hand it to Client
 * under LONET_CMD_SCENES, while addActionCmdFromDataBase and delDeviceFromScenesById change state
 * only locally. Every packet starts with a 2-byte operation code and the scene id cast to short.
 * After that comes either one action's bytes or the name and icon block. The icon setters keep
 * iconBytes and iconBitmap in step, so getScenesModifyBytes needs one of them to have run first.
 */
package com.lo.scenes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.lo.app.LeadonApplication;
import com.lo.client.Client;
import com.lo.util.Constants;
import com.lo.util.LOlogger;
import com.lo.util.NetDataTypeTransform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SingleScenes {

	/**
	 * Operation codes written in the first two bytes of an action packet: 0x56 when addActionCmd
	 * adds an action, 0x57 when delActionCmd removes one.
	 */
	public static final short SCENES_OP_MODIFY_ACTION = 0x56;
	public static final short SCENES_OP_REMOVE_ACTION = 0x57;
	
	
	public static final LOlogger mLogger = new LOlogger(SingleScenes.class);
	/**
	 * Actions in insertion order; lookups by device id return the first match, so only the
	 * earliest action for a device is found or removed.
	 */
	private List <ActionCMD> actionCMDList;
	private int scenesId;
	private String scenesName;
	/**
	 * Bound device and button default to 0 and -1, and delDeviceFromScenesById puts these values
	 * back to unbind.
	 */
	private int boundDevID = 0;
	private int boundButtonID = -1;
	private byte[] iconBytes;
	private Bitmap iconBitmap = null;

	public SingleScenes(){
		actionCMDList = new ArrayList<ActionCMD>();

	}
	
	
	/**
	 * 删除场景内该设备的第一个动作
	 * 若该设备为联动绑定设备，则只解除绑定
	 * @param devId
	 */
	public void delDeviceFromScenesById(int devId){
		// A bound device only loses its binding here and its actions stay in the list. Otherwise
		// the first action for the device is removed locally, with nothing sent to the server. The
		// break ends the for-each right after the remove, before its iterator is used again.
		if(boundDevID != devId){
			for(ActionCMD actionCMD : actionCMDList){
				if(actionCMD.getDevId() == devId){
					actionCMDList.remove(actionCMD);
					break;
				}
			}
		}else{
			boundDevID = 0;
			boundButtonID = -1;
		}
	}
	
	
	public void addActionCmd(ActionCMD actionCMD){
		
		// Actions with device id 0 (the ActionCMD default) are not stored, but the modify packet
		// is still built and sent.
		if(actionCMD != null && actionCMD.getDevId() != 0){
			actionCMDList.add(actionCMD);
		}
		
		//发送给服务器
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_SCENES, this.getCMDActionBytes(SCENES_OP_MODIFY_ACTION, actionCMD));
		
	}
	
	/**
	 * Same filter as addActionCmd, without sending any packet.
	 */
	public void addActionCmdFromDataBase(ActionCMD actionCMD){
		if(actionCMD != null && actionCMD.getDevId() != 0){
			actionCMDList.add(actionCMD);
		}
		
	}
	
	
	/**
	 * The remove packet is sent even when the action was not in the list.
	 */
	public void delActionCmd(ActionCMD actionCMD){
		actionCMDList.remove(actionCMD);
		//发送给服务器
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_SCENES, this.getCMDActionBytes(SCENES_OP_REMOVE_ACTION, actionCMD));
	}
	
	/**
	 * 
	 * @param devId 设备编号
	 * @param buttonID 按钮ID
	 * @return 是否被选择中
	 */
	public boolean isButtonInUse(int devId , int buttonID){
		// True only when both the device and the button equal the bound pair.
		if(devId == boundDevID && buttonID == boundButtonID ){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 根据设备ID返回一个联动
	 * 未找到则返回空
	 * @param devId
	 * @return
	 */
	public ActionCMD getActionByDevId(int devId){
		for(ActionCMD action:actionCMDList){
			if(action.getDevId() == devId){
				return action;
			}
		}
		return null;
	}
	
	/**
	 * Unlike delDeviceFromScenesById, this ignores the binding and tells the server through
	 * delActionCmd; when no action matches, nothing is sent.
	 */
	public void removeActionByDevId(int devId){
		ActionCMD actionCMD = this.getActionByDevId(devId);
		if(actionCMD != null){
			this.delActionCmd(actionCMD);
		}
	}


	/**
	 * 发送修改场景命令
	 * 修改场景:改变场景的基名称信息
	 */
	public void sendModifyScenesNetCMD(){

		
		//sendCMD to service platform
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_SCENES, this.getScenesModifyBytes(ScenesManager.SCENES_OPERAT_SAVE));
	}

	/**
	 * 场景基本信息包（名称与图标）
	 * @return
	 */
	 public byte[] getScenesModifyBytes(short optype){
		 // Packet: op 2 + scene id 2 + name 76 + icon length 4 + icon bytes. For example, a
		 // 1000-byte icon gives 1084 bytes, with the icon starting at offset 84. iconBytes must be
		 // non-null, which any call to setIconBytes or setIconBitmap ensures.
		 byte[] bytes = new byte[4 + 80 + this.getIconBytes().length];
		 
		 int index = 0;
		 System.arraycopy(NetDataTypeTransform.shortToBytes(optype), 0, bytes, index, 2);
		 index+=2;
		 // Only the low 16 bits of the scene id are written.
		 System.arraycopy(NetDataTypeTransform.shortToBytes((short)this.getScenesId()), 0, bytes, index, 2);
		 index+=2;
		 // The encoded name is cut to its 76 bytes, so it never reaches the icon length written
		 // next.
		 System.arraycopy(NetDataTypeTransform.stringToBytes(this.getScenesName()),0,bytes,index,Math.min(NetDataTypeTransform.stringToBytes(this.getScenesName()).length, 64+12));
		 // The index moves by the full 76 bytes whatever the name length, so the icon length
		 // always sits at offset 80. A shorter name leaves zeros behind it because the new array
		 // starts zero-filled.
		 index += 64+12;
		 System.arraycopy(NetDataTypeTransform.intToBytes(this.getIconBytes().length),0,bytes,index,4);
		 index += 4;
		 System.arraycopy(this.getIconBytes(), 0, bytes, index, this.getIconBytes().length);
		 return bytes;
	 }
	/**
	 * 场景操作包的内容
	 * ==网络包内容==
	 * 操作码：2 byte
	 * 场景Id：2 byte
	 * 动作命令列表(bytecounts动作命令列表之后的所有字节数)
	 * 
	 * =========
	 * @return
	 */
	public byte[] getCMDActionBytes(short optype,ActionCMD actionCMD){
		// Size is 4 header bytes plus getByteCounts(). For example, an action with 2 parameters
		// gives 6 + 2 = 8 bytes and a 12-byte packet. Only getByteCounts() bytes of cmdBytes are
		// copied: device id, command id, parameter count and one byte per parameter.
		byte[] bytes = new byte[actionCMD.getByteCounts()+4];
		byte[] cmdBytes = actionCMD.getBytes();
		int index = 0;
		System.arraycopy(NetDataTypeTransform.shortToBytes(optype), 0, bytes, index, 2);
		index+=2;
		System.arraycopy(NetDataTypeTransform.shortToBytes((short)this.getScenesId()), 0, bytes, index, 2);
		index+=2;
		System.arraycopy(cmdBytes, 0, bytes, index, actionCMD.getByteCounts());
		return bytes;
	}
	

	public int getScenesId() {
		return scenesId;
	}
	public void setScenesId(int scenesId) {
		this.scenesId = scenesId;
	}
	public int getBoundDevID() {
		return boundDevID;
	}
	public void setBoundDevID(int boundDevID) {
		this.boundDevID = boundDevID;
	}
	public int getBoundButtonID() {
		return boundButtonID;
	}
	public void setBoundButtonID(int boundButtonID) {
		this.boundButtonID = boundButtonID;
	}

	public String getScenesName() {
		return scenesName;
	}
	public void setScenesName(String scenesName) {
		this.scenesName = scenesName;
	}


	public byte[] getIconBytes() {
		return iconBytes;
	}

	public void setIconBytes(byte[] iconBytes) {
		this.iconBytes = iconBytes;
		// Null or one-byte data both fall back to a built-in icon chosen by scene id; for example,
		// id 8 uses entry 8 % 6 = 2, so the id should be set first. setIconBitmap then replaces
		// iconBytes with that icon's JPEG encoding, so the value stored above does not last.
		if( iconBytes == null ){
			
			//图标信息为空
			Drawable dw;
			Bitmap bt;

			int iconResID = ScenesManager.getInstance().getScenesIconResources()[getScenesId()%6];
	        dw= LeadonApplication.getLeadonContext().getResources().getDrawable(iconResID);
	        bt=((BitmapDrawable)dw).getBitmap();
	        setIconBitmap(bt);
			
		}else if (iconBytes.length == 1){
	        
			int iconResID = ScenesManager.getInstance().getScenesIconResources()[getScenesId()%6];
			Drawable dw=null;
	        Bitmap bt;
	        dw= LeadonApplication.getLeadonContext().getResources().getDrawable(iconResID);
	        bt=((BitmapDrawable)dw).getBitmap();
	        setIconBitmap(bt);
	        
		}else{
			ByteArrayInputStream isBm;  

			// Other data is decoded and kept as given, without re-encoding. BitmapFactory returns
			// null for data it cannot decode, which leaves iconBitmap null.
			isBm = new ByteArrayInputStream(this.iconBytes);  
			iconBitmap = BitmapFactory.decodeStream(isBm, null, null);
		}
	}
	public Bitmap getIconBitmap() {
		return iconBitmap;
	}

	public void setIconBitmap(Bitmap bitmap) {
		// A null bitmap is replaced by entry 0 of the scene icon resources, so this method never
		// leaves iconBitmap null.
		if(bitmap == null){
			Drawable dw;
			Bitmap bt;
			int iconResID = ScenesManager.getInstance().getScenesIconResources()[0];
			dw=LeadonApplication.getLeadonContext().getResources().getDrawable(iconResID);
			bt=((BitmapDrawable)dw).getBitmap();
			bitmap = bt;
		}
		this.iconBitmap = bitmap;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// JPEG at quality 100 becomes the new iconBytes, so the bytes sent by getScenesModifyBytes
		// match the bitmap set here.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		this.iconBytes = baos.toByteArray();
	}

	/**
	 * One action parameter, serialised as a single byte.
	 */
	public class ActionCMDParam{
		
		
		public byte paramValue;
		
		public byte[] getBytes(){
			byte[]bytes = new byte[1];
			bytes[0] = paramValue;
			return bytes;
		}
	}
	
	/**
	 * One device command within a scene; a new instance has device id 0 and command id 1. As a
	 * non-static inner class it is created through a SingleScenes instance.
	 */
	public class ActionCMD{
		

		
		private short devId;
		private short cmdId;
		private List<ActionCMDParam> cmdParams;
		
		public ActionCMD(){
			this.devId = 0;
			this.cmdId = 1;
			this.cmdParams = new ArrayList<SingleScenes.ActionCMDParam>();
		}
		



		/**
		 * Six header bytes (device id, command id and parameter count, each a short) plus one byte
		 * per parameter; for example, 3 parameters give 9.
		 */
		public int getByteCounts(){
			int c = 0;
			c +=6+1*cmdParams.size();
			return c;
		}
		
		/**
		 * Writes device id, command id and parameter count as shorts, then each parameter's byte
		 * in list order.
		 */
		public byte[] getBytes(){
			byte[] bytes = new byte[getByteCounts()+2];
			int index = 0;
			System.arraycopy(NetDataTypeTransform.shortToBytes(devId), 0, bytes, index, 2);
			index += 2;
			System.arraycopy(NetDataTypeTransform.shortToBytes(cmdId), 0, bytes, index, 2);
			index += 2;
			System.arraycopy(NetDataTypeTransform.shortToBytes((short)cmdParams.size()), 0, bytes, index, 2);
			index += 2;
			for(ActionCMDParam param:cmdParams){
				System.arraycopy(param.getBytes(),0,bytes,index,1);
				index++;
			}
			
			return bytes;
			
		}
		
		public short getDevId() {
			return devId;
		}

		public void setDevId(short devId) {
			this.devId = devId;
		}

		public short getCmdId() {
			return cmdId;
		}

		public void setCmdId(short cmdId) {
			this.cmdId = cmdId;
		}


		public List<ActionCMDParam> getCmdParams() {
			return cmdParams;
		}

		public void addCmdParams(ActionCMDParam cmdParam) {
			this.cmdParams.add(cmdParam);
		}


	}

	
}
