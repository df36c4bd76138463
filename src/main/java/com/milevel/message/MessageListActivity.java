/*
 * Lists the user's chat conversations from the JMessage client and opens a chat when a row is
 * tapped. The list is fetched again on every resume and whenever BaseActivity reports the chat
 * login through updateim. The inner adapter reads the activity's lists field directly. A refresh
 * therefore only replaces that field and calls notifyDataSetChanged.
 */
package com.milevel.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.Conversation;

import com.milevel.skill.BaseActivity;
import com.milevel.skill.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的消息：即时通讯的会话列表（对方头像、昵称、最后一条消息、时间、未读数），点一行进入聊天
 */
public class MessageListActivity extends BaseActivity {
	private TextView head_title;
	private ListView listView;
	private MessageListAdapter adapter;
	/**
	 * Replaced wholesale by load; starts empty so the adapter can count rows before the first
	 * load.
	 */
	private List<Conversation> lists = new ArrayList<Conversation>();

	@Override
	public void initialize() {
		adapter = new MessageListAdapter(this);
		listView = (ListView) findViewById(R.id.list_message);
		listView.setEmptyView(findViewById(android.R.id.empty));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Conversation conversation = lists.get(position);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Target ids carry a skill_ prefix that MessageViewActivity adds back; e.g.
				// skill_abc is passed as abc.
				bundle.putString("friendmobile", conversation.getTargetId().replaceFirst("^skill_", ""));
				bundle.putString("friendnick", conversation.getTitle());
				intent.putExtras(bundle);
				intent.setClass(MessageListActivity.this, MessageViewActivity.class);
				startActivity(intent);
			}
		});
		super.initialize();
		checklogin();

		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_message);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list);
		initialize();
	}

	@Override
	protected void onResume() {
		super.onResume();
		load();
	}

	/** 登录即时通讯后（或已登录时）加载会话 */
	@Override
	public void updateim() {
		super.updateim();
		load();
	}

	private void load() {
		// The fetched list replaces lists, and getCount reads it directly, so the notify must
		// follow.
		lists = JMessageClient.getConversationList();
		adapter.notifyDataSetChanged();
	}

	public class MessageListAdapter extends BaseAdapter {
		LayoutInflater inflater;

		public MessageListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return lists.size();
		}

		@Override
		public Object getItem(int position) {
			return lists.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row positions serve as ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_message, parent, false);
			}
			Conversation conversation = lists.get(position);
			ImageView msg_thumb = (ImageView) convertView.findViewById(R.id.msg_thumb);
			File avatar = conversation.getTargetInfo().getAvatarFile();
			// Falls back to the default avatar when no local file exists, which also clears a
			// recycled row's old picture.
			if (avatar != null && avatar.exists()) {
				msg_thumb.setImageBitmap(BitmapFactory.decodeFile(avatar.getAbsolutePath()));
			} else {
				msg_thumb.setImageResource(R.drawable.member_defaultthumb);
			}
			((TextView) convertView.findViewById(R.id.msg_nick)).setText(conversation.getTitle());
			((TextView) convertView.findViewById(R.id.msg_content)).setText(conversation.getLatestText());
			((TextView) convertView.findViewById(R.id.msg_time)).setText(
					new TimeFormat(MessageListActivity.this, conversation.getLastMsgDate()).getTime());
			// The unread badge is hidden at zero, though its count text is still set.
			int unread = conversation.getUnReadMsgCnt();
			convertView.findViewById(R.id.btn_unread).setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
			((TextView) convertView.findViewById(R.id.text_unread)).setText(String.valueOf(unread));
			return convertView;
		}
	}
}
