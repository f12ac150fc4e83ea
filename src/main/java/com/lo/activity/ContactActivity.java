/*
 * Shows a fixed list of customer-service contact channels under a "客服热线" header, drawn over the
 * background image chosen in the app settings. onCreate sets the layout and lets the base activity
 * set up. initView then prepares the header and background, and initData fills the list. Only the
 * back button is handled, and a relogin just resets the header title.
 */
package com.lo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.lo.app.AppConfig;
import com.lo.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 联系我们----服务热线
 *
 */
public class ContactActivity extends LeadonActivity implements View.OnClickListener {
    
    private ListView contactlist;
    private RelativeLayout relativeLayout;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
  	// The content view is set before the base onCreate runs, and the inherited header fields are
  	// only used after that call.
  	setContentView(R.layout.contact_layout);
	super.onCreate(savedInstanceState);
	
	initView();
	initData();

    }
    
    private void initView() {
	mHeadText.setText("客服热线");
	mHeadLeft.setVisibility(View.VISIBLE);
	mHeadLeft.setOnClickListener(this);
	mHeadRightBtn.setVisibility(View.GONE);
	
	relativeLayout = (RelativeLayout)findViewById(R.id.rl_contact);
	// 加载背景图片
	int bg_position = AppConfig.getAppConfig(this).getLayoutBg();
	// The stored setting is an index into Constants.resIds, so it has to lie within that array's
	// bounds.
	relativeLayout.setBackgroundResource(Constants.resIds[bg_position]);
    }

    /**
     * 填充数据
     */
    private void initData() {
	// Each row is one map read by SimpleAdapter, and its three keys must match the from-array
	// passed below.
	List<Map<String, Object>> listContactDatas = new ArrayList<Map<String, Object>>();
	String[] mContactNameItems = { "客服电话:", "电子邮箱:",
		"企业QQ:", "官方微博:", "官方微信:" };
	String[] mContactContentItems = { "400-000-0000",
		"service@company.example", "4000000000", "示例科技", "示例科技" };
	int[] mContactImages = { R.drawable.contact_tel,
		R.drawable.contact_email, R.drawable.contact_qq,
		R.drawable.contact_weibo, R.drawable.contact_weixin };
	// The three arrays are parallel and the loop runs over the name array, so all three must keep
	// the same length; five entries give five rows.
	for (int i = 0; i < mContactNameItems.length; i++){
	    Map<String, Object> map = new HashMap<String, Object>();
	    map.put("images", mContactImages[i]);
	    map.put("name", mContactNameItems[i]);
	    map.put("content", mContactContentItems[i]);
	    listContactDatas.add(map);
	}
	
	contactlist = (ListView)findViewById(R.id.contact_list);
	contactlist.setBackgroundResource(R.drawable.more_listset_bg);

	SimpleAdapter simpleAdapterSetting = new SimpleAdapter(this
		.getApplicationContext(), listContactDatas,
		R.layout.contact_list_item, new String[] { "images", "name", "content" }, new int[] {
			R.id.contact_img, R.id.contact_name, R.id.contact_content });
	
	contactlist.setAdapter(simpleAdapterSetting);
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {

	case R.id.header_back:
	    finish();
	    break;
	default:
	    break;
	}
    }
    
    @Override
    public void uiClientRelogined() {
	mHeadText.setText("客服热线");
    }
}
