/*
 * Shows one chapter of a work as HTML in a WebView, starting from the serialized WorkItem passed
 * as the "work" extra. The next and previous buttons and the back key send a NextChapterRequest
 * with this activity as listener, and onWorkRequestCompleted swaps in the new chapter's HTML. A
 * tap on the page toggles a full-screen mode that hides the action bar and the info panel. The
 * font size lives in Prefs: applyFontSize reads it at creation, and the size dialog writes it.
 * onPause resets the stored work id and scroll position.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sdsmdg.tastytoast.TastyToast;

import java.util.HashMap;

import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.ChapterListRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.NextChapterRequest;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.NextChapterRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Prefs;

public class WorkActivity extends BaseActivity implements
		NextChapterRequestListener, ChapterListRequestListener {

	private WorkItem work;
	private WebView webView;
	private LinearLayout infoLayout;
	private TextView worktitle;
	private Button nextChapterBtn, prevChapterBtn, contentBtn;
	/**
	 * Value passed to NextChapterRequest for the following chapter; null means there is none, and
	 * its button is then hidden.
	 */
	private String nextChapter;
	/**
	 * Starts null, so on the first chapter shown the back key simply finishes the activity.
	 */
	private String prevChapter;
	/**
	 * Flipped on each tap that was not a drag; true means the action bar and infoLayout are
	 * hidden.
	 */
	boolean isInFullScreen = false;
	int currentapiVersion;
	private float mDownX;
	private float mDownY;
	/**
	 * Set true on ACTION_DOWN and cleared once the finger drifts past SCROLL_THRESHOLD, so only a
	 * still touch counts as a tap.
	 */
	private boolean isOnClick;

	/**
	 * Set up only by initGestureDetection, which also replaces toggleFullScreenListener on the
	 * WebView with mGestureListener.
	 */
	private GestureDetector mGestureDetector;
	private View.OnTouchListener mGestureListener;
	private boolean mIsScrolling = false;
	/**
	 * Measured in MotionEvent pixels on each axis separately: for a down at (100,100) and a move
	 * to (105,112), dy is 12 > 10, so the touch becomes a drag.
	 */
	private final float SCROLL_THRESHOLD = 10;

	View.OnTouchListener toggleFullScreenListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Masking drops the pointer-index bits, so multi-touch down and up events reach their
			// own empty cases instead of UP.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mDownX = event.getX();
				mDownY = event.getY();
				isOnClick = true;
				break;
			// A cancelled gesture with no movement is handled like a release and also toggles full
			// screen.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (!isOnClick) {
					break;
				}
				Log.i("WorkActivity", "onClick ");
				isInFullScreen = !isInFullScreen;
				if (isInFullScreen) {
					getSupportActionBar().hide();
					infoLayout.setVisibility(View.GONE);

				} else {
					getSupportActionBar().show();
					infoLayout.setVisibility(View.VISIBLE);

				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (isOnClick
						&& (Math.abs(mDownX - event.getX()) > SCROLL_THRESHOLD || Math
								.abs(mDownY - event.getY()) > SCROLL_THRESHOLD)) {
					Log.i("WorkActivity", "movement detected");
					isOnClick = false;
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			}
			// Returning false leaves every event to the WebView, so scrolling and its own touch
			// handling keep working under the tap detection.
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work);
		// Set a Toolbar to replace the ActionBar.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		currentapiVersion = Build.VERSION.SDK_INT;

		webView = (WebView) findViewById(R.id.webView);
		nextChapterBtn = (Button) findViewById(R.id.nextChapterBtn);
		prevChapterBtn = (Button) findViewById(R.id.prevChapterBtn);
		contentBtn = (Button) findViewById(R.id.contentBtn);
		infoLayout = (LinearLayout) findViewById(R.id.infoLayout);
		worktitle = (TextView) findViewById(R.id.worktitle);

		// Must come after webView is found at the line above, since it reads its settings.
		applyFontSize();

		work = (WorkItem) getIntent().getSerializableExtra("work");
		// Without a work there is nothing to show; returning after finish() keeps the code below
		// from dereferencing null.
		if (work == null) {
			TastyToast
					.makeText(getApplicationContext(),
							getString(R.string.work_cannot_be_loaded),
							TastyToast.LENGTH_SHORT, TastyToast.ERROR);
			finish();
			return;
		}
		if (work.nextChapter != null) {
			nextChapter = work.nextChapter;
		} else {
			nextChapterBtn.setVisibility(View.GONE);
		}
		// No previous chapter is known yet, because prevChapter only arrives with a later chapter
		// request.
		prevChapterBtn.setVisibility(View.GONE);

		worktitle.setText(work.workTitle);
		// WebView app-cache limit of 8 * 1024 * 1024 = 8,388,608 bytes, stored in the app's cache
		// directory.
		webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
		webView.getSettings().setAppCachePath(getCacheDir().getAbsolutePath());
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		if (work.workContent != null) {
			// A null base URL means the HTML string is rendered as-is; a work without content
			// leaves the page blank.
			webView.loadDataWithBaseURL(null, work.workContent, "text/html", "utf-8", null);
		}
		webView.setOnTouchListener(toggleFullScreenListener);

	}

	public void initGestureDetection() {

		mGestureDetector = new GestureDetector(WorkActivity.this,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDown(MotionEvent motionEvent) {
						Log.d("WorkActivity",
								"GestureDetector --> onDown");
						return true;
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						toggleFullScreenListener.onTouch(webView, e);
						Log.e("GestureDetector",
								"GestureDetector --> onSingleTapConfirmed");
						return true;
					}

					@Override
					public boolean onDoubleTap(MotionEvent motionEvent) {
						return true;
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						return false;
					}
				});

		mGestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming ACTION_DOWN claims the gesture for this listener; a release that
				// follows no ACTION_SCROLL is forwarded to toggleFullScreenListener.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					return true;
				}
				if (event.getAction() == MotionEvent.ACTION_SCROLL) {
					mIsScrolling = true;
					return false;
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (mIsScrolling) {
						mIsScrolling = false;
						Log.d("WorkActivity",
								"OnTouchListener --> onTouch ACTION_UP");
					} else {
						toggleFullScreenListener.onTouch(webView, event);
					}
					return true;
				}
				return false;
			}
		};

		webView.setOnTouchListener(mGestureListener);
	}

	@Override
	public void onWorkRequestCompleted(final String content, final String nextChapter,
			final String prevChapter) {
		// The callback arrives on the network thread, so the views are updated on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Links are stored before the page loads so the next button press or back key uses
				// the new chapter's neighbours.
				WorkActivity.this.nextChapter = nextChapter;
				WorkActivity.this.prevChapter = prevChapter;
				webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
				// Each button is shown exactly when its link is non-null, so at either end of the
				// work that direction disappears.
				if (nextChapter == null) {
					nextChapterBtn.setVisibility(View.GONE);
				} else {
					nextChapterBtn.setVisibility(View.VISIBLE);
				}
				if (prevChapter == null) {
					prevChapterBtn.setVisibility(View.GONE);
				} else {
					prevChapterBtn.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void onListRequestCompleted(HashMap<String, String> chaptermap) {
	}

	public void onNextClick(View v) {
		// This activity is passed as the NextChapterRequestListener, so the chapter comes back
		// through onWorkRequestCompleted.
		new NextChapterRequest(this, nextChapter, true);
	}

	public void onPrevClick(View v) {
		new NextChapterRequest(this, prevChapter, true);
	}

	@Override
	public void onBackPressed() {
		// While a previous chapter exists, back steps to it instead of leaving; super is never
		// called, so leaving always goes through finish().
		if (prevChapter != null) {
			new NextChapterRequest(this, prevChapter, true);
		} else {
			finish();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_read, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			// Home finishes the activity; both branches still fall through to the superclass.
			finish();
		} else if (id == R.id.action_textsize) {
			showDialog();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clear the stored work id and last scroll position
		Prefs.setStringPref(this, Prefs.WORK_ID, "");
		// Resetting to 0f matches the empty work id written above.
		Prefs.setFloatPref(this, Prefs.LAST_SCROLL, 0f);
	}

	/**
	 * Applies the stored font size: text zoom on API 14 and above, otherwise
	 * the matching TextSize step (smallest, smaller, normal, larger, largest).
	 */
	private void applyFontSize() {
		// 100 (percent) is used when no size has been stored.
		int fontPointSize = Prefs.getIntPref(this, Prefs.FONT_SIZE, 100);
		WebSettings webSettings = webView.getSettings();
		if (currentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			webSettings.setTextZoom(fontPointSize);
		} else {
			// A value other than these five steps matches no case and leaves the size unchanged.
			switch (fontPointSize) {
			case 50:
				webSettings.setTextSize(WebSettings.TextSize.SMALLEST);
				break;
			case 75:
				webSettings.setTextSize(WebSettings.TextSize.SMALLER);
				break;
			case 100:
				webSettings.setTextSize(WebSettings.TextSize.NORMAL);
				break;
			case 150:
				webSettings.setTextSize(WebSettings.TextSize.LARGER);
				break;
			case 200:
				webSettings.setTextSize(WebSettings.TextSize.LARGEST);
				break;

			}
		}

	}

	/**
	 * show a small dialog to change font size.
	 */
	int fontSize = 100;

	/**
	 * The dialog edits the fontSize field, reloaded from Prefs each time it opens; only OK stores
	 * and applies it, and setCancelable(false) forces a choice.
	 */
	private void showDialog() {
		View layout = LayoutInflater.from(this).inflate(
				R.layout.prompts_textsize, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.textsize));
		builder.setView(layout);

		final Button increaseBtn = (Button) layout
				.findViewById(R.id.increaseButton);
		final Button decreaseBtn = (Button) layout
				.findViewById(R.id.decreaseButton);
		final TextView textSizeTv = (TextView) layout
				.findViewById(R.id.textSizeTextView);
		fontSize = Prefs.getIntPref(this, Prefs.FONT_SIZE, 100);
		textSizeTv.setText(fontSize + "%");
		increaseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					// + 25%, max 400
					fontSize += 25;
					// Steps are 25 percent: from 375, one press gives 400, and any further press
					// stays clamped at 400.
					if (fontSize > 400) {
						fontSize = 400;
					}
				} else {
					// Older platforms step through the fixed sizes 50, 75, 100, 150, 200; at 200
					// no case matches, so the value stays.
					switch (fontSize) {
					case 50:
						fontSize = 75;
						break;
					case 75:
						fontSize = 100;
						break;
					case 100:
						fontSize = 150;
						break;
					case 150:
						fontSize = 200;
						break;
					}

				}

				textSizeTv.setText(fontSize + "%");

			}
		});

		decreaseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					// - 25%, min 25
					fontSize -= 25;
					// From 50 one press gives 25; pressing again computes 0, which is raised back
					// to 25.
					if (fontSize < 25) {
						fontSize = 25;
					}
				} else {
					switch (fontSize) {
					case 75:
						fontSize = 50;
						break;
					case 100:
						fontSize = 75;
						break;
					case 150:
						fontSize = 100;
						break;
					case 200:
						fontSize = 150;
						break;
					}

				}
				textSizeTv.setText(fontSize + "%");

			}
		});

		builder.setCancelable(false)
				.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The size is stored before applyFontSize runs, because
								// applyFontSize reads it back from Prefs.
								Prefs.setIntPref(WorkActivity.this,
										Prefs.FONT_SIZE, fontSize);
								applyFontSize();
							}

						})
				.setNegativeButton(getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();

							}
						});

		AlertDialog alert = builder.create();
		alert.show();

	}

}
