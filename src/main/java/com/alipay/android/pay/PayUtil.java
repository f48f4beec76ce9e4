/*
 * Runs an Alipay checkout backed by a pay server reached over HTTP. pay looks up a product and a
 * partner config, builds and RSA-signs an order string, hands it to the Alipay SDK, and reports
 * the outcome through a Handler. readProduct and readConfig each answer from a static per-key
 * cache, or else fetch, DES-decrypt and parse a server reply on a daemon thread, caching only
 * successful parses. chk and add query or record a device's use of a product on an AsyncTask.
 * readPrice wraps readProduct so the price arrives on the caller's thread.
 */
package com.alipay.android.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alipay.android.app.sdk.AliPay;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PayUtil {
	/**
	 * The base address can be overridden by a system property, but every endpoint below is built
	 * from it once at class load, so the property must be set before PayUtil is first touched.
	 */
	private static final String BASE_URL = System.getProperty("dalranix.payserver.url", "http://www.payserver.example/mjkf");
	private static final String PRODUCT_URL = BASE_URL + "/api/alipay/product/read?pid=%s";
	private static final String NOTIFY_URL = BASE_URL + "/api/alipay/user/add";
	private static final String CONFIG_URL = BASE_URL + "/api/alipay/config/read?pn=%s";
	private static final String ADD_USE_URL = BASE_URL + "/api/alipay/user/add1?dev=%s&pn=%s&pid=%s";
	private static final String PAYED_URL = BASE_URL + "/api/alipay/user/chk?dev=%s&pn=%s&pid=%s";

	/**
	 * Decryption key for the product and config replies; readProduct and readConfig both build a
	 * new String from it on each call.
	 */
	private static final char[] CONFIG_KEY = new char[] { 'C', 'H', 'A', 'N', 'G', 'E', 'M', 'E' };

	// ProductInfo
	private static final String SUCCESS_FIX = "success:";
	/**
	 * Keyed by product ID and guarded by synchronizing on the map itself, because lookups and
	 * inserts happen on different threads.
	 */
	private static final HashMap<String, PayProduct> mCachePayProductMap = new HashMap<String, PayProduct>();
	/**
	 * Keyed by package name, locked the same way as the product cache.
	 */
	private static final HashMap<String, PayConfig> mCachePayConfigMap = new HashMap<String, PayConfig>();
	/**
	 * Holds device IDs that the server reported as paid; once an ID is here, chk allows at once
	 * for any package or product without a request.
	 */
	private static final HashSet<String> mCachePaidSet = new HashSet<String>();
	private static final int RQF_PAY = 1;
	private static final int RQF_LOGIN = 2;

	/**
	 * Success and SDK failures reach the listener through handler, but product or config lookup
	 * errors call listener.failure directly from the thread that raised them.
	 */
	public static void pay(Context mContext, final String packageName, final String productID, final ListenerForPay listener) {
		PayActivity.ready(mContext, new PayActivity.ReadyListener() {
			@Override
			public void onReady(final Activity activity, final boolean isNewActivity) {
				final ProgressDialog dialog = ProgressDialog.show(activity, "", "正在配置支付环境");
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						AlipayResult result = (AlipayResult) msg.obj;
						result.parseResult();

						// An activity created just for this payment is closed before the listener
						// hears the outcome.
						if (isNewActivity) {
							activity.finish();
						}

						switch (msg.what) {
						case RQF_PAY:
							dialog.cancel();
							if (result.isPaySuccess()) {
								listener.success();
							} else {
								listener.failure(result.resultStatus);
							}
							break;
						default:
							break;
						}
					}
				};
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						// start pay for this order.
						// 读取产品
						PayUtil.readProduct(productID, new ReadProductCallback() {
							@Override
							public void read(final PayProduct product) {
								// 读取合作配置
								PayUtil.readConfig(packageName, new ReadConfigCallback() {
									@Override
									public void read(PayConfig config) {
										// 生成订单信息
										// 订单
										String orderInfo = getNewOrderInfo(activity, product, config);

										// 对订单做RSA 签名
										String privatePkcs8 = config.privatePkcs8;
										// The signature covers orderInfo only; it is URL-encoded
										// so reserved characters survive inside the quoted sign
										// field, and on an encoding failure the raw signature is
										// kept.
										String sign = Rsa.sign(orderInfo, privatePkcs8);
										try {
											sign = URLEncoder.encode(sign, "utf-8");
										} catch (UnsupportedEncodingException e) {
										}

										// 完整的符合支付宝参数规范的订单信息
										final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignType();

										AliPay alipay = new AliPay(activity, handler);
										// The SDK call blocks this worker thread until it returns
										// its reply, which is then paired with the config's public
										// key and posted to handler.
										String result = alipay.pay(payInfo);

										// 构造Message对象
										// 其中包含了支付结果的状态码和结果信息
										Message msg = new Message();
										msg.what = RQF_PAY;
										msg.obj = new AlipayResult(config.publicKey, result);

										// 调用Handler返回支付结果
										handler.sendMessage(msg);
									}

									@Override
									public void error(String errMsg) {
										onErrorMsg(errMsg);
									}
								});
							}

							@Override
							public void error(String errMsg) {
								onErrorMsg(errMsg);
							}
						});
					}

					// Runs on the worker thread, so activity.finish and listener.failure are
					// called off the handler's thread here.
					public void onErrorMsg(String errMsg) {
						if (isNewActivity) {
							activity.finish();
						}
						listener.failure(errMsg);
					}

					private String getSignType() {
						String sign_type = "sign_type=\"RSA\"";
						return sign_type;
					}

					// Each value is wrapped in double quotes and pairs are joined by '&', the same
					// format that payInfo appends sign and sign_type to.
					private String getNewOrderInfo(Activity activity, PayProduct product, PayConfig config) {
						StringBuilder sb = new StringBuilder();
						String orderInfo = getOrderInfo(activity, product);

						sb.append("partner=\"");
						sb.append(config.partner);
						sb.append("\"&out_trade_no=\"");
						sb.append(getOutTradeNo());
						sb.append("\"&subject=\"");
						sb.append(product.subject);
						sb.append("\"&body=\"");
						// The body carries the product text, a "\n--==" separator and the
						// encrypted token from getOrderInfo.
						sb.append(product.body).append("\n--==").append(orderInfo);
						sb.append("\"&total_fee=\"");
						sb.append(String.valueOf(product.price));
						sb.append("\"&notify_url=\"");
						try {
							// The notify URL contains ':' and '/' characters, so it is URL-encoded
							// to stay inside its quoted value.
							sb.append(URLEncoder.encode(NOTIFY_URL, "utf-8"));
						} catch (UnsupportedEncodingException e) {
						}
						sb.append("\"&service=\"mobile.securitypay.pay");
						sb.append("\"&_input_charset=\"UTF-8");
						sb.append("\"&payment_type=\"1");
						sb.append("\"&seller_id=\"");
						sb.append(config.seller);
						sb.append("\"&it_b_pay=\"1m");
						sb.append("\"");

						return new String(sb);
					}

					// Ten timestamp digits plus a random int, cut to 15 chars; e.g. "0315142530" +
					// "123456789" gives "031514253012345".
					private String getOutTradeNo() {
						SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
						Date date = new Date();
						String key = format.format(date);

						Random r = new Random();
						key = key + r.nextInt();
						key = key.substring(0, Math.min(15, key.length()));
						return key;
					}

					// DES-encrypts "package&productId&deviceId" with a fresh random key, then
					// inserts that 8-char key at offset 32 of the ciphertext. A ciphertext shorter
					// than 32 chars makes insert throw, which is rethrown as RuntimeException.
					private String getOrderInfo(Activity activity, PayProduct product) {
						String key = genKey();
						String info = packageName + "&" + product.id + "&" + DeviceIDUtil.get(activity);
						try {
							return new StringBuilder(KeyCodec.encryptDES(info, key)).insert(32, key).toString();
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}

					// Builds the 8-character DES key used by getOrderInfo from the letter and
					// digit table.
					private String genKey() {
						char[] cs = "abcdefghijgklmnopqrstuvwxyzABCDEFGHIJGKLMNOPQRSTUVWXYZ1234567890".toCharArray();
						String s = "";
						Random r = new Random();
						for (int i = 0; i < 8; i++) {
							s += cs[r.nextInt(cs.length - 1)];
						}
						return s;
					}
				});
				thread.setName("Alipay Thread");
				thread.setPriority(3);
				// Daemon status keeps this worker from holding the VM open; the same setup is used
				// for every worker thread in this class.
				thread.setDaemon(true);
				thread.start();
			}
		});
	}

	public static abstract class ReadProductCallback {
		public abstract void read(PayProduct product);

		public void error(String errMsg) {

		}
	}

	/**
	 * On a cache hit the callback runs synchronously on the caller's thread; on a miss it runs
	 * later on a new worker thread.
	 */
	public static void readProduct(final String productID, final ReadProductCallback callback) {
		PayProduct loadPayProduct = null;
		synchronized (mCachePayProductMap) {
			loadPayProduct = mCachePayProductMap.get(productID);
		}
		if (loadPayProduct != null) {
			callback.read(loadPayProduct);
		} else {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					String productInfo = readProduct(productID);
					if (productInfo == null || productInfo.length() == 0) {
						callback.error("没有对应的产品");
					} else if (productInfo.startsWith(SUCCESS_FIX)) {
						// A reply like "success:a|b|c|6.0" is split on '|' into four fields, the
						// fourth parsed as the float price; fewer fields or a non-numeric price
						// throws on the worker thread.
						String[] ss = productInfo.substring(SUCCESS_FIX.length()).split("\\|");
						PayProduct payProduct = new PayProduct(ss[0], ss[1], ss[2], Float.valueOf(ss[3]));
						synchronized (mCachePayProductMap) {
							mCachePayProductMap.put(productID, payProduct);
						}
						callback.read(payProduct);
					} else if (productInfo.startsWith("error:")) {
						callback.error(productInfo.replace("error:", ""));
					} else {
						// A decrypted reply with neither prefix throws here, so neither callback
						// method is called.
						throw new RuntimeException(productInfo);
					}
				}

				// A ConnectException maps to a fixed message; any other failure, including
				// decryption, becomes "error:" plus its message, which run passes to
				// callback.error.
				private String readProduct(final String pid) {
					InputStream is = null;
					try {
						String url = String.format(PRODUCT_URL, pid);
						is = new URL(url).openStream();
						String us = IOUtils.toString(is);
						return KeyCodec.decryptDES(us, new String(CONFIG_KEY));
					} catch (ConnectException e) {
						return "error:连接服务器错误";
					} catch (Exception e) {
						return "error:" + e.getMessage();
					} finally {
						IOUtils.closeQuietly(is);
					}
				}
			});
			thread.setName("Read Product Thread");
			thread.setPriority(3);
			thread.setDaemon(true);
			thread.start();
		}
	}

	public static abstract class ReadConfigCallback {
		public abstract void read(PayConfig config);

		public void error(String errMsg) {
		}
	}

	/**
	 * Same cache-then-fetch flow as readProduct, keyed by package name.
	 */
	public static void readConfig(final String packageName, final ReadConfigCallback callback) {
		PayConfig loadPayConfig = null;
		synchronized (mCachePayConfigMap) {
			loadPayConfig = mCachePayConfigMap.get(packageName);
		}
		if (loadPayConfig != null) {
			callback.read(loadPayConfig);
		} else {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					String configInfo = readConfig(packageName);
					// Blank or whitespace-only text is reported as a missing configuration.
					if (configInfo == null || configInfo.trim().length() == 0) {
						callback.error("没有找到支付配置信息");
					} else if (configInfo.startsWith("error:")) {
						callback.error(configInfo.replace("error:", ""));
					} else {
						try {
							// All four keys must be present as strings; a missing key throws
							// JSONException, which goes to callback.error and leaves the cache
							// unchanged.
							JSONObject jo = new JSONObject(configInfo);
							PayConfig payConfig = new PayConfig();
							payConfig.partner = jo.getString("partner");
							payConfig.seller = jo.getString("seller");
							payConfig.publicKey = jo.getString("publicKey");
							payConfig.privatePkcs8 = jo.getString("privatePkcs8");

							synchronized (mCachePayConfigMap) {
								mCachePayConfigMap.put(packageName, payConfig);
							}
							callback.read(payConfig);
						} catch (JSONException e) {
							callback.error(e.getMessage());
						}
					}
				}

				private String readConfig(final String packageName) {
					InputStream is = null;
					try {
						String url = String.format(CONFIG_URL, packageName);
						is = new URL(url).openStream();
						String us = IOUtils.toString(is);
						// A blank reply is passed on as "" instead of being decrypted, so run
						// reports the missing-config message.
						if (us == null || us.trim().equals("")) {
							return "";
						} else {
							return KeyCodec.decryptDES(us, new String(CONFIG_KEY));
						}
					} catch (ConnectException e) {
						return "error:连接服务器错误";
					} catch (Exception e) {
						return "error:" + e.getMessage();
					} finally {
						IOUtils.closeQuietly(is);
					}
				}
			});
			thread.setName("Read Config Thread");
			thread.setPriority(3);
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Each outcome is forwarded through a Handler built on the calling thread, which therefore
	 * needs a Looper.
	 */
	public static void chk(final Context context, final String packageName, final String productID, final ListenerForCheckPay listener) {
		final String devId = DeviceIDUtil.get(context);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Codes: 0 allow, 1 remaining count in arg1, 2 retry with a reason in obj, 3 deny.
				case 0:
					listener.allow();
					break;
				case 1:
					listener.count(msg.arg1);
					break;
				case 2:
					listener.retry(msg.obj.toString());
					break;
				case 3:
					listener.dontAllow();
					break;
				default:
					break;
				}
			}
		};
		if (mCachePaidSet.contains(devId)) {
			handler.sendEmptyMessage(0);
		} else {
			new AsyncTask<String, Void, Void>() {
				@Override
				protected Void doInBackground(String... params) {
					String result = chk(params[0], params[1]);
					// Only the exact reply "paid" allows and is cached; any reply without a known
					// prefix falls through to deny.
					if (result.equals("paid")) {
						mCachePaidSet.add(devId);
						handler.sendEmptyMessage(0);
					} else if (result.startsWith("count:")) {
						// E.g. "count:3" sends arg1 = 3; a non-integer count throws
						// NumberFormatException inside the task.
						Integer count = Integer.valueOf(result.replace("count:", ""));
						handler.sendMessage(Message.obtain(handler, 1, count, 0));
					} else if (result.startsWith("error:")) {
						String reason = result.replace("error:", "");
						handler.sendMessage(Message.obtain(handler, 2, reason));
					} else {
						handler.sendEmptyMessage(3);
					}
					return null;
				}

				private String chk(String pn, String pid) {
					InputStream is = null;
					try {
						String url = String.format(PAYED_URL, devId, pn, pid);
						is = new URL(url).openStream();
						String us = IOUtils.toString(is);
						return us;
					} catch (ConnectException e) {
						return "error:连接服务器错误";
					} catch (IOException e) {
						return "error:请检查网络";
					} catch (Exception e) {
						String errMsg = e.getMessage();
						// Exceptions without a message would otherwise produce "error:null".
						if (errMsg == null) {
							errMsg = "NullPointerException";
						}
						return "error:" + errMsg;
					} finally {
						IOUtils.closeQuietly(is);
					}
				}
			}.execute(packageName, productID);
		}
	}

	/**
	 * Fire-and-forget: the server reply, or the error text, is only written to the log.
	 */
	public static void add(final Context context, final String packageName, final String productID) {
		new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... params) {
				InputStream is = null;
				String result;
				try {
					String url = String.format(ADD_USE_URL, DeviceIDUtil.get(context), params[0], params[1]);
					is = new URL(url).openStream();
					String us = IOUtils.toString(is);
					result = us;
				} catch (ConnectException e) {
					result = "error:连接服务器错误";
				} catch (Exception e) {
					result = "error:" + e.getMessage();
				} finally {
					IOUtils.closeQuietly(is);
				}
				Log.i("PayUtil.add", result);
				return null;
			}
		}.execute(packageName, productID);
	}

	public static abstract class ReadPriceCallback {
		public abstract void onRead(float price);
	}

	/**
	 * handler is bound to the caller's Looper, so onRead always runs there, even on a cache hit
	 * that answers synchronously.
	 */
	public static void readPrice(final String productId, final ReadPriceCallback callback) {
		final Handler handler = new Handler();
		PayUtil.readProduct(productId, new ReadProductCallback() {
			// Stays -1 when the lookup fails, so onRead(-1) is the only failure signal.
			float price = -1;
			private Runnable uiRunnable = new Runnable() {
				@Override
				public void run() {
					callback.onRead(price);
				}
			};

			@Override
			public void read(PayProduct product) {
				price = product.price;
				handler.post(uiRunnable);
			}

			@Override
			public void error(String errMsg) {
				handler.post(uiRunnable);
			}
		});
	}
}
