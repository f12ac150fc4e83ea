/*
 * Models one device as a node in a tree with an id, name, type, parent link, ordered children and
 * string properties. setParentUIPhase links both ways by appending this node to the parent's
 * children, and the child and sibling queries read those lists. Properties are added once per key
 * and can be read as text or as an int that falls back to 0.
 */
package com.lo.entity;

import com.lo.util.LOlogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIPhase implements Serializable
{
    private static final LOlogger mLogger = new LOlogger(UIPhase.class);

    private int devID;
    private String name;

    private int devType;

    private int deviceUIPhase;

    private UIPhase parentUIPhase;

    private int parentDevID;

    /**
     * Filled by appendChild when a child calls setParentUIPhase; delteChild can replace it with
     * the caller's list.
     */
    private List<UIPhase> chlidren = new ArrayList<UIPhase>();

    private Map<String, String> properties = new HashMap<String, String>();

    public int getDeviceUIPhase()
    {
        return deviceUIPhase;
    }

    public void setDeviceUIPhase(int deviceUIPhase)
    {
        this.deviceUIPhase = deviceUIPhase;
    }

    public int getDevID()
    {
        return devID;
    }

    public void setDevID(int devID)
    {
        this.devID = devID;
    }

    public String getName()
    {
        return name == null ? "" : name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getDevType()
    {
        return devType;
    }

    public void setDevType(int devType)
    {
        this.devType = devType;
    }

    /**
     * The parent must not be null, because it is told to append this node; setting the same parent
     * twice appends this node twice.
     */
    public void setParentUIPhase(UIPhase parentUIPhase)
    {
        this.parentUIPhase = parentUIPhase;
        parentUIPhase.appendChild(this);
    }

    /**
     * Unlike findSiblingDevice, a missing parent throws here instead of yielding null.
     */
    public UIPhase getParentUIPhase() throws NullPointerException
    {
        if (parentUIPhase == null)
        {
            throw new NullPointerException("the parentUIPhase is null !");
        }

        return parentUIPhase;
    }

    public void setParentDevID(int id)
    {
        parentDevID = id;
    }

    public int getParentDevID()
    {
        return parentDevID;
    }

    private void appendChild(UIPhase device)
    {
        chlidren.add(device);
    }

    /**
     * Removes only the first entry of uiPhases whose devID matches, compared by id rather than
     * identity. After a removal, that same list object becomes this node's children; with no match
     * nothing changes.
     */
    public void delteChild(List<UIPhase> uiPhases, UIPhase device)
    {
        UIPhase phase;
        int count = uiPhases.size();

        for (int i = 0; i < count; i++)
        {
            phase = uiPhases.get(i);
            if (phase.getDevID() == device.getDevID())
            {
                uiPhases.remove(i);
                chlidren = uiPhases;
                break;
            }
        }
    }

    public List<UIPhase> getChildren()
    {
        return chlidren;
    }

    /**
     * 获取子设备数量
     * 
     * @return
     */
    public int getChildrenCount()
    {
        return chlidren != null ? chlidren.size() : 0;
    }

    /**
     * 根据设备类型获取子设备信息列表
     * 
     * @param devType
     *            设备类型
     * @return
     */
    public List<UIPhase> getChildrenByType(int devType)
    {
        List<UIPhase> uiPhases = new ArrayList<UIPhase>();
        for (UIPhase uiPhase : this.getChildren())
        {
            if (uiPhase.getDevType() == devType)
            {
                uiPhases.add(uiPhase);
            }
        }
        return uiPhases;
    }

    /**
     * 查找当前设备所有同级兄弟设备节点.
     * 
     * @return 返回所有同级兄弟设备,包含当前设备
     */
    public List<UIPhase> findSiblingDevice()
    {
        // Returns the parent's live children list, including this node; null when no parent is
        // set.
        return this.parentUIPhase != null ? this.parentUIPhase.getChildren() : null;
    }

    /**
     * 查找同级兄弟设备中指定devType的设备列表.
     * 
     * @param devType
     * @return
     */
    public List<UIPhase> findSiblingDeviceByType(int devType)
    {
        List<UIPhase> uiPhases = new ArrayList<UIPhase>();
        // Needs a parent: without one, findSiblingDevice gives null and this loop throws
        // NullPointerException.
        for (UIPhase uiPhase : this.findSiblingDevice())
        {
            if (uiPhase.getDevType() == devType)
            {
                uiPhases.add(uiPhase);
            }
        }
        return uiPhases;
    }

    public void setProperties(Map<String, String> properties)
    {
        // Stores the given map object itself, so changes through either reference are shared.
        this.properties = properties;
    }

    public void addProperty(String key, String value)
    {
        // A duplicate key keeps its first value; the new value is only logged.
        if (!properties.containsKey(key))
        {
            properties.put(key, value);
        }
        else
        {
            mLogger.warn("add Property warn, key {} already existed", key);
        }
    }

    public Map<String, String> getProperties()
    {
        return properties;
    }

    public String getProperty(String key)
    {
        return properties.get(key);
    }

    /**
     * 获取int型属性值 当属性值无法转化成int 时返回0
     * 
     * @param key
     * @return
     */
    public int getPropertyInt(String key)
    {
        int ret = 0;

        try
        {
            // A missing key gives null, and parseInt(null) also throws NumberFormatException. So
            // "42" yields 42, while "abc", "4.2" or an absent key all yield 0.
            ret = Integer.parseInt(getProperty(key));
        }
        catch (NumberFormatException e)
        {
            mLogger.error("Get Property error");
        }

        return ret;
    }

}
