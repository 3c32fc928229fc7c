/*
 * Shows a popup that lists reward tasks fetched from the server and sends each task's button to
 * sharing, the massage program screen or a claim request. initData parses the server answer into
 * taskBean and refills the shared datas list that the RecyclerView adapter draws. Every successful
 * claim or completion report calls initData again, so the list follows the server. Sharing either
 * opens a video screen or shows VideoPopupWindow. The host must register the receiver with
 * registerReceiver and later remove it with unRegisterRecericver; on a successful share the
 * receiver reports the task id kept in id.
 */
package com.fendarel.massage.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.fendarel.massage.R;
import com.fendarel.massage.bean.TaskBean;
import com.fendarel.massage.massager.program.ProgramActivity;
import com.fendarel.massage.task.VideoActivity;
import com.fendarel.massage.usercenter.my.usehelp.WebViewActivity;
import com.fendarel.massage.util.MyLogUtil;
import com.fendarel.massage.util.share.Util;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import fenrolix.com.taxilibrary.bean.ResponseCommonParamsBean;
import fenrolix.com.taxilibrary.network.biz.NetworkCallback;
import fenrolix.com.taxilibrary.network.http.HttpService;
import fenrolix.com.taxilibrary.utils.basic.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The constructor inflates and wires the views and sets up WeChat, but loads no tasks until
 * initData is called.
 */
public class RedBagPopupWindow extends PopupWindow {

	private Context mContext;
	private View mRootView;
	private RelativeLayout mRlMeSelectTakePhoto;
	private LinearLayout mLlRoot;
	private RecyclerView mRecyclerView;

	/**
	 * Holds the last bitmap Glide delivered in shareWeCath; it is recycled once the thumbnail has
	 * been made from it.
	 */
	Bitmap bmp = null;
	/**
	 * Created once in initView; goShare shows it when there is no video URL, and the receiver
	 * dismisses it after a successful share.
	 */
	VideoPopupWindow videoPopupWindow;

	/**
	 * The three fixed task views come from the layout, apart from the list rows; their callbacks
	 * are set in initView.
	 */
	private DailyTaskView mDtvShare;
	private DailyTaskView mDtvTuijian;
	private DailyTaskView mDtvAnmo;
	private String qrcode;
	/**
	 * Latest parsed server answer; goShare reads its video URL and code image, so it depends on
	 * initData having answered first.
	 */
	private TaskBean taskBean;
	private CommonAdapter mCommonAdapter;
	/**
	 * The list the adapter was built on; it is cleared and refilled in place so that the adapter
	 * keeps seeing the same instance.
	 */
	private List<TaskBean.ReturnListBean> datas = new ArrayList<>();
	private IWXAPI wxApi;
	/**
	 * Side length in pixels of the square share thumbnail, so shareWeCath scales the image to 150
	 * by 150.
	 */
	private static final int THUMB_SIZE = 150;
	private int amId = 0;
	private boolean isFirst = true;
	/**
	 * Task id stored by goShare just before the share popup appears; requestService sends it once
	 * the OK broadcast arrives.
	 */
	private int id;

	public RedBagPopupWindow(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	/**
	 * The view is inflated before initView runs because initView looks up every child inside
	 * mRootView.
	 */
	private void init() {
		mRootView = LayoutInflater.from(mContext).inflate(R.layout.popup_red_bag, null);
		setAnimationStyle(android.R.style.Animation_Dialog);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setOutsideTouchable(true);
		setFocusable(true);
		setContentView(mRootView);
		// The background drawable is set together with setOutsideTouchable so that a tap outside
		// the window can close the popup.
		setBackgroundDrawable(new BitmapDrawable());
		initView();

		initWX();

		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {


			}
		});


	}

	/**
	 * A success answer switches the popup to the task list and redraws it. A -43 error shows the
	 * help panel instead, and a -45 error closes the popup. Other error codes and network failures
	 * leave the view as it is.
	 */
	public void initData() {
		HttpService.getInstance().getRedTaskList(new NetworkCallback() {
			@Override
			public void onResponse(Object response, ResponseCommonParamsBean responseCommonParamsBean) {
				MyLogUtil.e(response.toString());
				// Restores the close-button background, which a -43 answer earlier replaced with a
				// transparent color.
				mRlMeSelectTakePhoto.setBackgroundResource(R.drawable.ic_reb_close);
				mRootView.findViewById(R.id.ll_help).setVisibility(View.GONE);
				mRootView.findViewById(R.id.ll_root).setVisibility(View.VISIBLE);

				// The raw response is turned into text and parsed as JSON into TaskBean.
				taskBean = new Gson().fromJson(response.toString(), TaskBean.class);

				// If Gson returns null, getReturnList throws before datas.clear, and the catch
				// leaves the previous rows on screen.
				try {
					List<TaskBean.ReturnListBean> returnList = taskBean.getReturnList();
					datas.clear();
					// An answer without a list shows no tasks rather than the old ones.
					if (returnList != null) {
						datas.addAll(returnList);
					}
					mCommonAdapter.notifyDataSetChanged();

				} catch (Exception e) {

				}
			}

			@Override
			public void onErrorResponse(ResponseCommonParamsBean responseCommonParamsBean) {
				if (responseCommonParamsBean.getCode() == -43) {
					ToastUtils.show("请关注示例公众号后进行红包任务");
					mRlMeSelectTakePhoto.setBackgroundColor(Color.parseColor("#00000000"));
					mRootView.findViewById(R.id.ll_help).setVisibility(View.VISIBLE);
					mRootView.findViewById(R.id.ll_root).setVisibility(View.GONE);
				} else if (responseCommonParamsBean.getCode() == -45) {
					ToastUtils.show("非微信登录，请使用微信登录才能使用红包功能");
					dismiss();
				}

			}

			@Override
			public void onErrorNetwork(String error) {

			}
		});
	}

	/**
	 * Sends three separate completion reports for task "3"; each one reloads the list when it
	 * succeeds.
	 */
	private void autoComplete() {//随便做一些任务
		onMassageComplete();
		onMassageComplete();
		onMassageComplete();
	}

	/**
	 * wxApi is the handle that goShare uses to check the WeChat install and that both share
	 * methods use to send requests.
	 */
	private void initWX() {
		wxApi = WXAPIFactory.createWXAPI(mContext, "YOUR_WX_APP_ID");// 实例化 api
		wxApi.registerApp("YOUR_WX_APP_ID");
	}


	BroadcastReceiver wxReceive = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The filter admits only these three actions. OK closes the share popup and reports the
			// stored task id; the list is reloaded once the report is answered.
			if (intent.getAction().equals("Action_WX_OK")) {

				if (videoPopupWindow.isShowing()) videoPopupWindow.dismiss();

				ToastUtils.show("分享成功");
				requestService();
			} else if (intent.getAction().equals("Action_WX_CANCEL")) {
				ToastUtils.show("分享取消");
			} else if (intent.getAction().equals("Action_WX_DENIED")) {
				ToastUtils.show("分享失败");
			}

		}
	};

	/**
	 * A new filter is built on each registration, holding the same three share-result actions that
	 * onReceive checks.
	 */
	private IntentFilter initFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("Action_WX_OK");
		filter.addAction("Action_WX_CANCEL");
		filter.addAction("Action_WX_DENIED");
		return filter;
	}

	/**
	 * Not exported, so only broadcasts from this app reach the receiver. It must be paired with
	 * unRegisterRecericver on the same context.
	 */
	public void registerReceiver(Context context) {
		ContextCompat.registerReceiver(context, wxReceive, initFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	public void unRegisterRecericver(Context context) {

		// Android throws IllegalArgumentException if the receiver is not currently registered with
		// this context.
		context.unregisterReceiver(wxReceive);
	}

	/**
	 * Sends the stored id as text, so an id of 12 goes out as "12". A server answer of either kind
	 * reloads the list, while a network failure only shows a toast.
	 */
	private void requestService() {//上报分享任务完成
		HttpService.getInstance().redTaskFinish("" + id, new NetworkCallback() {
			@Override
			public void onResponse(Object response, ResponseCommonParamsBean responseCommonParamsBean) {
				initData();
			}

			@Override
			public void onErrorResponse(ResponseCommonParamsBean responseCommonParamsBean) {
				initData();
			}

			@Override
			public void onErrorNetwork(String error) {
				ToastUtils.show("网络错误，请重试");
			}
		});

	}

	private void initView() {

		// The share popup is built with the same context, so goShare can show it over that
		// activity's window.
		videoPopupWindow = new VideoPopupWindow(mContext);
		mRlMeSelectTakePhoto = mRootView.findViewById(R.id.rl_me_select_take_photo);

		mLlRoot = mRootView.findViewById(R.id.ll_root);
		mDtvShare = mRootView.findViewById(R.id.dtv_share);
		mDtvTuijian = mRootView.findViewById(R.id.dtv_tuijian);
		mDtvAnmo = mRootView.findViewById(R.id.dtv_anmo);
		mRecyclerView = mRootView.findViewById(R.id.recyclerview);

		mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
		// Each row gets a click callback that routes by task type: type 0 goes to goShare, type 1
		// goes to goMassage, and any other type is ignored. The adapter is kept in mCommonAdapter
		// so that initData can notify it.
		mRecyclerView.setAdapter(mCommonAdapter = new CommonAdapter<TaskBean.ReturnListBean>(mContext, R.layout.item_red_bag, datas) {
			@Override
			protected void convert(ViewHolder holder, TaskBean.ReturnListBean dataBean, int position) {
				DailyTaskView dailyTaskView = holder.getView(R.id.dtv);
				dailyTaskView.setData(dataBean);
				dailyTaskView.setClickCallBack(new DailyTaskView.OnClickCallBack() {
					@Override
					public void onClick(int dealType, TaskBean.ReturnListBean bean) {
						if (bean.getType() == 0) {
							goShare(dealType, bean);
						} else if (bean.getType() == 1) {
							goMassage(dealType, bean);
						}
					}
				});
			}
		});


		// The fixed share and massage views use the same handlers as list rows of type 0 and type
		// 1.
		mDtvShare.setClickCallBack(new DailyTaskView.OnClickCallBack() {
			@Override
			public void onClick(int dealType, TaskBean.ReturnListBean bean) {
				goShare(dealType, bean);
			}
		});

		mDtvTuijian.setClickCallBack(new DailyTaskView.OnClickCallBack() {
			@Override
			public void onClick(int dealType, TaskBean.ReturnListBean bean) {
				MyLogUtil.e("任务2");

			}
		});

		mDtvAnmo.setClickCallBack(new DailyTaskView.OnClickCallBack() {
			@Override
			public void onClick(int dealType, TaskBean.ReturnListBean bean) {
				goMassage(dealType, bean);

			}


		});

		// Opens the help page in WebViewActivity, passing its address and title as extras.
		mRootView.findViewById(R.id.tv_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, WebViewActivity.class);
				intent.putExtra("url", "http://203.0.113.10:8080/http/kdam_conn_guanzhu.html");
				intent.putExtra("name", "使用帮助");
				mContext.startActivity(intent);
			}
		});
	}

	/**
	 * dealType 0 opens the program screen and closes the popup. dealType 1 claims the reward for
	 * the task id and reloads the list on success, and a -43 error shows a toast. Any other
	 * dealType does nothing.
	 */
	private void goMassage(int dealType, TaskBean.ReturnListBean bean) {
		MyLogUtil.e("任务3");
		if (dealType == 0) {

			mContext.startActivity(new Intent(mContext, ProgramActivity.class));
			dismiss();
		} else if (dealType == 1) {
			ToastUtils.show("领取");
			HttpService.getInstance().sendRedPack("" + bean.getId(), new NetworkCallback() {
				@Override
				public void onResponse(Object response, ResponseCommonParamsBean responseCommonParamsBean) {
					initData();
				}

				@Override
				public void onErrorResponse(ResponseCommonParamsBean responseCommonParamsBean) {
					if (responseCommonParamsBean.getCode() == -43) {//未关注公众号是没领取资格的
						ToastUtils.show("请关注示例公众号后进行领取");
					}
				}

				@Override
				public void onErrorNetwork(String error) {
					ToastUtils.show("网络错误，请重试");
				}
			});
		}
	}


	/**
	 * dealType 0 starts a share, dealType 1 claims the reward and reloads the list on success
	 * (server errors are silent), and dealType 2 only reports that the task is done. A non-empty
	 * video URL takes priority: it opens VideoActivity with the task id, URL and code image.
	 * Without one, WeChat must be installed before the share popup appears.
	 */
	private void goShare(int dealType, TaskBean.ReturnListBean bean) {
		if (dealType == 0) {//去分享
			MyLogUtil.e("任务1");

			if (!TextUtils.isEmpty(taskBean.getVideoUrl())) {//优先视频长链接，没有再调用微信分享
				Intent intent = new Intent(mContext, VideoActivity.class);
				intent.putExtra("id", bean.getId());
				intent.putExtra("url", taskBean.getVideoUrl());
				intent.putExtra("qrcode", taskBean.getCodeImage());
				mContext.startActivity(intent);
			} else {
				if (!wxApi.isWXAppInstalled()) {
					ToastUtils.show(mContext.getResources().getString(R.string.check_wechat));
					return;
				} else {
					// The id must be stored before the popup shows, because the OK broadcast
					// arriving later reports whatever id holds at that moment.
					id = bean.getId();
					// The cast needs the popup to have been built with an Activity context; any
					// other context throws ClassCastException here.
					Activity activity = (Activity) mContext;
					videoPopupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

				}
			}

		} else if (dealType == 1) {
			HttpService.getInstance().sendRedPack("" + bean.getId(), new NetworkCallback() {
				@Override
				public void onResponse(Object response, ResponseCommonParamsBean responseCommonParamsBean) {
					initData();
				}

				@Override
				public void onErrorResponse(ResponseCommonParamsBean responseCommonParamsBean) {
				}

				@Override
				public void onErrorNetwork(String error) {
					ToastUtils.show("网络错误，请重试");
				}
			});
		} else if (dealType == 2) {//已完成
			ToastUtils.show("已完成");
		}
	}

	/**
	 * 微信分享视频
	 */
	private void shareWeCathvideo(boolean isTimeline, String videoUrl) {

		// Wraps the video URL in a WeChat media message with a fixed title and the app logo as
		// thumbnail. It then sends it to the timeline when isTimeline is true, and to a chat
		// otherwise.
		WXVideoObject video = new WXVideoObject();
		video.videoUrl = videoUrl;

		WXMediaMessage msg = new WXMediaMessage(video);
		msg.title = "看视频送红包啦";
		msg.description = "看视频送红包啦";
		msg.thumbData = Util.bmpToByteArray(BitmapFactory.decodeResource(mContext.getResources(),
				R.mipmap.icon_logo), true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("video");
		req.message = msg;
		req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		// sendReq only reports whether the request was handed to WeChat; the result is logged, and
		// the real outcome comes later as a broadcast.
		boolean b = wxApi.sendReq(req);
		MyLogUtil.e("WXEntryActivity微信分享" + b);
	}

	//分享二维码到微信
	private void shareWeCath(final boolean isTimeline, final String qrCode) {
		// Glide loads the code image from taskBean asynchronously, so the message is built and
		// sent in the callback after this method has returned.
		Glide.with(mContext)
				.asBitmap()
				.load(taskBean.getCodeImage())
				.into(new SimpleTarget<Bitmap>() {
					@Override
					public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
						bmp = resource;
						if (bmp == null) {
							return;
						} else {
							WXImageObject imgObj = new WXImageObject(bmp);

							WXMediaMessage msg = new WXMediaMessage();
							msg.mediaObject = imgObj;

							msg.title = "标题";
							msg.description = "描述";
							// The thumbnail has to be scaled before recycle, because recycle frees
							// the source bitmap's pixels.
							Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
							bmp.recycle();
							msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = buildTransaction("img");
							req.message = msg;
							req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
							boolean b = wxApi.sendReq(req);
							MyLogUtil.e("WXEntryActivity微信分享" + b);
						}
					}
				});
	}


	/**
	 * Appends the current time in milliseconds to the type, so "img" at 1234 gives "img1234"; a
	 * null type gives only the digits.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}


	/**
	 * Reports completion of the fixed task id "3". Success shows a toast and reloads the list, a
	 * server error is silent, and a network failure shows a toast.
	 */
	public void onMassageComplete() {
		HttpService.getInstance().redTaskFinish("3", new NetworkCallback() {
			@Override
			public void onResponse(Object response, ResponseCommonParamsBean responseCommonParamsBean) {
				ToastUtils.show("任务完成");
				initData();
			}

			@Override
			public void onErrorResponse(ResponseCommonParamsBean responseCommonParamsBean) {
			}

			@Override
			public void onErrorNetwork(String error) {
				ToastUtils.show("网络错误，请重试");
			}
		});
	}


}
