/*
 * Holds the app-wide list of scenes in one shared instance and sends scene operations to the host.
 * The list is keyed by scene ID: addSecnes ignores null and IDs already present, and lookups and
 * removals search it in order. Each send method builds an 84-byte command, with the operation code
 * and scene ID in its first four bytes, and passes it to Client under the scenes command code.
 * None of them changes the local list, so callers must keep it in step themselves.
 */
package com.lo.scenes;

import com.lo.activity.R;
import com.lo.client.Client;
import com.lo.util.Constants;
import com.lo.util.LOlogger;
import com.lo.util.NetDataTypeTransform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScenesManager {
	/**
	 * Response codes for scene operations; nothing here reads them.
	 */
	public static final short RESP_CODE_SCENES_OK = 1;
	public static final short RESP_CODE_SCENES_ERR = 2;
	public static final short RESP_CODE_SCENES_BUSY = 3;
	public static final short RESP_CODE_ALLOW_ADD_SCENES = 4;
	public static final short RESP_CODE_MODIFY_SCENES_OK = 5;
	public static final short RESP_CODE_ALLOW_DELETE_SCENES = 6;
	public static final short RESP_CODE_ALLOW_MODIFY_SCENES = 7;
	
	/**
	 * Operation codes written into the first two bytes of each scene command.
	 */
	public static final short SCENES_OPERAT_ADD = 0x51;
	public static final short SCENES_OPERAT_MODIFY = 0x52;
	public static final short SCENES_OPERAT_REMOVE = 0x53;
	public static final short SCENES_OPERAT_SAVE = 0x54;
	public static final short SCENES_OPERAT_CALCEL = 0x55;
	
	private final static LOlogger mLogger = new LOlogger(ScenesManager.class);

	
	private static ScenesManager instance = new ScenesManager();
	
 
	/**
	 * Returned as-is by getScenesList, so callers see and can change this list.
	 */
	private List<SingleScenes> mScenesList = new ArrayList<SingleScenes>();
	/**
	 * Icon resources in a fixed order; getScenesIconResources returns this array itself, not a
	 * copy.
	 */
	private int[] mImages = {R.drawable.away_mode_icon,
			R.drawable.home_mode_icon,
			R.drawable.sleep_mode_icon,
			R.drawable.wok_mode_icon,
			R.drawable.after_work_mode_icon,
			R.drawable.cinema_mode_icon,
			};

	
	private ScenesManager(){
	}


	public static ScenesManager getInstance(){
		return instance;
	}
	
	public List<SingleScenes> getScenesList(){
		return mScenesList;
	}
	
	public void addSecnes(SingleScenes scenes){
		// A scene whose ID is already listed is dropped silently, which keeps IDs unique.
		if((null == scenes)||(null != getSingleScenesById(scenes.getScenesId()))){
			return;
		}
		mScenesList.add(scenes);
	}
	
	public void removeDeviceFromAllScenes(int devId){
		for(SingleScenes scenes:mScenesList){
			scenes.delDeviceFromScenesById(devId);
		}
	}
	
	/**
	 * 判断button是否在情景模式中使用，如果在，返回情景模式对象，否则返回null
	 * @param devId
	 * @param buttonId
	 */
	public SingleScenes getButtonUsedScenes(int devId, int buttonId){
		// Returns the first scene that reports the button in use; ret is only the null fallback.
		SingleScenes ret  = null;
		for(SingleScenes scenes:mScenesList){
			if(scenes.isButtonInUse(devId, buttonId)){
				return scenes;
			}
		}
		return ret;
	}
	
	public void removeScenesById(int scenesId){
		for(SingleScenes scenes:mScenesList){
			if(scenes.getScenesId() == scenesId){
				// The break is required: a for-each loop that goes on after a remove would throw
				// ConcurrentModificationException.
				mScenesList.remove(scenes);
				break;
			}
		}
	}
	
	/**
	 * Removes the first element equal to scenes; nothing happens if it is absent.
	 */
	public void removeScenes(SingleScenes scenes){
		mScenesList.remove(scenes);
	}
	
	public void removeScenes(int scenesId){
		SingleScenes scenes = getSingleScenesById(scenesId);
		if(null != scenes){
			removeScenes(scenes);
		}
	}
	
	public SingleScenes getSingleScenesById(int scenesId){
		SingleScenes ret = null;
		for(SingleScenes s:mScenesList){
			if(s.getScenesId() == scenesId){
				return s;
			}
		}
		return ret;
	}
	
	public int[] getScenesIconResources(){
		return mImages;
	}
	
	
	
	
	/**
	 * The cast to short wraps IDs above 32767; for example, 40000 is sent as -25536.
	 */
	public void sendDeleteScenesNetCMD(int scenesId){
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_SCENES, 
				 getScenesOpeartingBytes(SCENES_OPERAT_REMOVE, (short)scenesId));
		mLogger.info("send OPERAT Delete Scenes NetCMD , id = {}" , scenesId);
	}
	
	public void sendModifyScenesNetCMD(int scenesId){
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_SCENES, 
				 getScenesOpeartingBytes(SCENES_OPERAT_MODIFY, (short)scenesId));
		mLogger.info("send OPERAT Modify Scenes NetCMD , id = {}" , scenesId);
	}
	
	public void sendAddScenesNetCMD(){
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_SCENES, 
				 getScenesOpeartingBytes(SCENES_OPERAT_ADD, (short)0));
		mLogger.info("send OPERAT ADD Scenes NetCMD ");
	}
	
	public void sendSaveScenesNetCMD(int scenesId){
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_SCENES, 
				 getScenesOpeartingBytes(SCENES_OPERAT_SAVE, (short) scenesId));
		mLogger.info("send OPERAT CALCEL Scenes NetCMD , id = {}" , scenesId);
	}

	public void sendCancelScenesNetCMD(int scenesId){
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_SCENES, 
				 getScenesOpeartingBytes(SCENES_OPERAT_CALCEL, (short) scenesId));
		mLogger.info("send OPERAT CALCEL Scenes NetCMD , id = {}" , scenesId);
	}


	/**
	 * Only bytes 0 to 3 are written, and bytes 4 to 83 stay zero. Byte order comes from
	 * NetDataTypeTransform.shortToBytes.
	 */
	protected byte[] getScenesOpeartingBytes(short optype, short scenesId){
		byte[] bytes = new byte[84];
		int pos=0;
		System.arraycopy(NetDataTypeTransform.shortToBytes(optype), 0, bytes, pos, 2);
		pos += 2;
		System.arraycopy(NetDataTypeTransform.shortToBytes(scenesId), 0, bytes, pos, 2);
		return bytes;
	}

	
	
}
