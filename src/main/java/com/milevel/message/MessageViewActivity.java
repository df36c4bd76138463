/*
 * Shows and sends a one-to-one text chat. The peer's user name is skill_ plus the friendmobile
 * extra. load fetches that conversation, zeroes its unread count, replaces lists and scrolls to
 * the newest message. It runs after chat login (updateim), after each successful send, and on
 * messages from that peer. Those messages arrive because the activity registers for JMessage
 * events in onCreate and unregisters in onDestroy.
 */
package com.milevel.message;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.api.BasicCallback;

import com.milevel.skill.BaseActivity;
import com.milevel.skill.R;
import com.milevel.utils.AsyncCircleImageTask;
import com.milevel.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天：与 skill_<friendmobile> 的会话，收到的消息在左，发出的在右；新消息即时显示，打开即清零未读
 */
public class MessageViewActivity extends BaseActivity {
	private TextView head_title;
	private ListView chat_view;
	private EditText text_sendmessage;
	private Button chat_btn_send;
	private ChatAdapter adapter;
	private List<Message> lists = new ArrayList<Message>();
	/**
	 * Peer user name, e.g. mobile abc gives skill_abc; incoming messages are matched against it.
	 */
	private String friendname;
	/**
	 * Avatar for received rows; when the extra is absent, those rows keep the default picture.
	 */
	private String friendthumb;

	@Override
	public void initialize() {
		// The extras must contain friendmobile and friendnick; friendthumb may be left out.
		Bundle bundle = getIntent().getExtras();
		friendname = "skill_" + bundle.getString("friendmobile");
		friendthumb = bundle.getString("friendthumb");
		adapter = new ChatAdapter(this);
		chat_view = (ListView) findViewById(R.id.chat_view);
		chat_view.setAdapter(adapter);
		super.initialize();
		checklogin();

		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(bundle.getString("friendnick"));

		text_sendmessage = (EditText) findViewById(R.id.text_sendmessage);
		chat_btn_send = (Button) findViewById(R.id.chat_btn_send);
		chat_btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = text_sendmessage.getText().toString().trim();
				// Input that is blank after trimming creates no message, so nothing is sent.
				Message message = Utils.isEmpty(text) ? null : JMessageClient.createSingleTextMessage(friendname, text);
				if (message == null) {
					return;
				}
				message.setOnSendCompleteCallback(new BasicCallback() {
					@Override
					public void gotResult(int status, String desc) {
						// Status 0 means sent, and the reload shows the new message; any other
						// status becomes a toast through HandleResponseCode.
						if (status == 0) {
							load();
						} else {
							HandleResponseCode.onHandle(MessageViewActivity.this, status, false);
						}
					}
				});
				JMessageClient.sendMessage(message);
				// The box is cleared as soon as sending starts, without waiting for the callback.
				text_sendmessage.setText("");
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_view);
		initialize();
		// Registered after initialize, so friendname is set before any event is checked.
		JMessageClient.registerEventReceiver(this);
	}

	@Override
	public void onDestroy() {
		// Unregistering before super.onDestroy stops events from reaching a destroyed screen.
		JMessageClient.unRegisterEventReceiver(this);
		super.onDestroy();
	}

	/** 登录即时通讯后（或已登录时）加载会话 */
	@Override
	public void updateim() {
		super.updateim();
		load();
	}

	/** 收到新消息 */
	public void onEvent(MessageEvent event) {
		// Messages from other peers do not refresh this chat.
		if (friendname.equals(event.getMessage().getFromID())) {
			load();
		}
	}

	private void load() {
		Conversation conversation = JMessageClient.getSingleConversation(friendname);
		// When no conversation exists yet, the list stays as it is.
		if (conversation != null) {
			conversation.resetUnreadCount();
			lists = conversation.getAllMessage();
			adapter.notifyDataSetChanged();
			// Scrolls to the last, newest message.
			chat_view.setSelection(lists.size() - 1);
		}
	}

	public class ChatAdapter extends BaseAdapter {
		LayoutInflater inflater;

		public ChatAdapter(Context context) {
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
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two row layouts, left for received and right for sent; getItemViewType makes the
			// list recycle a row only into one of the same side, so convertView always has the
			// right layout.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return lists.get(position).getDirect() == MessageDirect.receive ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Message message = lists.get(position);
			boolean left = getItemViewType(position) == 0;
			if (convertView == null) {
				convertView = inflater.inflate(left ? R.layout.list_chat_left : R.layout.list_chat_right, parent, false);
			}
			((TextView) convertView.findViewById(R.id.chat_sendtime)).setText(
					new TimeFormat(MessageViewActivity.this, message.getCreateTime()).getDetailTime());
			((TextView) convertView.findViewById(R.id.chat_content)).setText(((TextContent) message.getContent()).getText());
			ImageView chat_userthumb = (ImageView) convertView.findViewById(R.id.chat_userthumb);
			// Received rows show the friend's avatar, and sent rows show the user's own.
			String thumb = left ? friendthumb : userentity.getThumb();
			chat_userthumb.setTag(thumb);
			// Reset to the default first, so a recycled row doesn't show the previous avatar while
			// the new one loads.
			chat_userthumb.setImageResource(R.drawable.member_defaultthumb);
			if (!Utils.isEmpty(thumb)) {
				new AsyncCircleImageTask(chat_userthumb, appfilecache, thumb).execute(thumb);
			}
			return convertView;
		}
	}
}
