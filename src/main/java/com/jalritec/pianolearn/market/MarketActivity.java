package com.jalritec.pianolearn.market;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.pianolearn.FileUri;
import com.jalritec.pianolearn.HandMode;
import com.jalritec.pianolearn.MyApp;
import com.jalritec.pianolearn.PianoMode;
import com.jalritec.pianolearn.R;
import com.jalritec.pianolearn.SceneMode;
import com.jalritec.pianolearn.db.PaidKeeper;
import com.jalritec.pianolearn.db.ScoreKeeper;
import com.jalritec.pianolearn.http.DownloadPublication;
import com.jalritec.pianolearn.http.Response;
import com.jalritec.pianolearn.http.api.BabyApi;
import com.jalritec.pianolearn.json.JSONPARAS;
import com.jalritec.pianolearn.market.mode.Song;
import com.jalritec.pianolearn.market.mode.SongType;
import com.jalritec.pianolearn.util.MyStyle;
import com.jalritec.pianolearn.util.PageCtroller;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * The song market, shown as a dialog over the piano. Three pages under the search bar: hot songs,
 * song types, and the songs of the chosen type or of the last search. A row's button previews the
 * song; a tap on a row takes the song, paying its price in credits first when it is not free and
 * not bought yet. The song goes back to the piano as ChooseSongActivity returns one.
 */
public class MarketActivity extends DialogActivity {
	private static final int PAGE_HOT = 0;
	private static final int PAGE_TYPES = 1;
	private static final int PAGE_SONGS = 2;
	private static final String[] TABS = { "热门", "分类", "乐曲" };

	private MessageUI ui;
	private Button[] tabs = new Button[TABS.length];
	private IpListView[] pages = new IpListView[TABS.length];
	private SongAdapter hotAdapter;
	private SongTypeAdapter typeAdapter;
	private SongAdapter songAdapter;
	private List<Song> hotSongs = new ArrayList<Song>();
	private List<SongType> songTypes = new ArrayList<SongType>();
	private List<Song> songs = new ArrayList<Song>();
	private PageCtroller hotPage = new PageCtroller();
	private PageCtroller songPage = new PageCtroller();
	/** What the songs page shows: the songs of this type, or, when null, the search for keyword. */
	private SongType type;
	private String keyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ui = new MessageUI(getApplicationContext());
		setContentView(ui);
		// There is no song upload in the lesson program.
		ui.getUpload().setVisibility(View.GONE);
		hotAdapter = new SongAdapter(this);
		typeAdapter = new SongTypeAdapter(this);
		songAdapter = new SongAdapter(this);
		addPages();
		addTabs();
		ui.getButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				type = null;
				keyword = ui.getEditText().getText().toString();
				showSongs(keyword);
			}
		});
		loadHot(true);
		loadTypes();
	}

	@Override
	protected void onPause() {
		// A preview does not play on behind the piano.
		MyApp.getInstance().player.pause();
		super.onPause();
	}

	private void addPages() {
		for (int i = 0; i < pages.length; i++) {
			IpListView list = new IpListView(getApplicationContext());
			list.setDeviderColor(MyStyle.COLOR_TEXT_WHITE, AppHelper.scale2Ios_H(4f));
			pages[i] = list;
		}
		pages[PAGE_HOT].setAdapter(hotAdapter);
		pages[PAGE_TYPES].setAdapter(typeAdapter);
		pages[PAGE_SONGS].setAdapter(songAdapter);
		// The types come in one piece: they can only be reloaded.
		pages[PAGE_TYPES].setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pages[PAGE_HOT].setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				loadHot(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				loadHot(false);
			}
		});
		pages[PAGE_TYPES].setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				loadTypes();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				pages[PAGE_TYPES].onRefreshComplete();
			}
		});
		pages[PAGE_SONGS].setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				loadSongs(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				loadSongs(false);
			}
		});
		AdapterView.OnItemClickListener onSong = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list's pull header counts as a row, so the row is asked of the list.
				Object item = parent.getItemAtPosition(position);
				if (item instanceof Song) {
					choose((Song) item);
				}
			}
		};
		pages[PAGE_HOT].getRefreshableView().setOnItemClickListener(onSong);
		pages[PAGE_SONGS].getRefreshableView().setOnItemClickListener(onSong);
		pages[PAGE_TYPES].getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Object item = parent.getItemAtPosition(position);
						if (item instanceof SongType) {
							type = (SongType) item;
							keyword = null;
							showSongs(type.getName());
						}
					}
				});
		ViewPager pager = ui.getViewPager();
		pager.setOffscreenPageLimit(pages.length - 1);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages[position]);
				return pages[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		ui.getIndicator().setViewPager(pager);
	}

	private void addTabs() {
		LinearLayout bar = ui.getLinearLayout();
		for (int i = 0; i < TABS.length; i++) {
			final int page = i;
			tabs[i] = MyStyle.getButton(this, 18, MyStyle.COLOR_TEXT_WHITE, R.drawable.next1);
			tabs[i].setText(TABS[i]);
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ui.getViewPager().setCurrentItem(page);
				}
			});
			bar.addView(tabs[i], new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		}
	}

	/** Turns to the songs page, titled after what it now shows, and loads its first page. */
	private void showSongs(String title) {
		tabs[PAGE_SONGS].setText(title);
		ui.getViewPager().setCurrentItem(PAGE_SONGS);
		loadSongs(true);
	}

	private void loadHot(boolean first) {
		BabyApi.getInstance(this).excuteHotSongs("", first ? 1 : hotPage.pageNo,
				new SongsReply(hotSongs, hotAdapter, pages[PAGE_HOT], hotPage, first));
	}

	private void loadSongs(boolean first) {
		SongsReply reply = new SongsReply(songs, songAdapter, pages[PAGE_SONGS], songPage, first);
		long page = first ? 1 : songPage.pageNo;
		if (type != null) {
			BabyApi.getInstance(this).excuteTypeSongs(type.getId(), page, reply);
		} else if (keyword != null) {
			BabyApi.getInstance(this).excuteSearchSongs(keyword, page, reply);
		} else {
			pages[PAGE_SONGS].onRefreshComplete();
		}
	}

	private void loadTypes() {
		BabyApi.getInstance(this).excuteSongType(new DownloadPublication.myOnsendInfomationListener() {
			@Override
			public void onSendSuccess(Object obj) {
				try {
					List<SongType> got = ((Response) obj).asList(SongType.class);
					songTypes.clear();
					songTypes.addAll(got);
					typeAdapter.notifyDataSetChanged(songTypes);
				} catch (Exception e) {
					Toast.makeText(MarketActivity.this, "Error: Unable to load song types",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onSendFaild(Object obj) {
			}

			@Override
			public void onNetWorksError() {
			}

			@Override
			public void onFinaly() {
				pages[PAGE_TYPES].onRefreshComplete();
			}
		});
	}

	/**
	 * Fills one song list from a reply {"songs":[...]}: a first page replaces the list, a later one
	 * is added to it. As in ChooseSongActivity, the page counter moves on only when songs came.
	 */
	private class SongsReply implements DownloadPublication.myOnsendInfomationListener {
		private final List<Song> list;
		private final SongAdapter adapter;
		private final IpListView view;
		private final PageCtroller pageCtroller;
		private final boolean first;

		SongsReply(List<Song> list, SongAdapter adapter, IpListView view,
				PageCtroller pageCtroller, boolean first) {
			this.list = list;
			this.adapter = adapter;
			this.view = view;
			this.pageCtroller = pageCtroller;
			this.first = first;
		}

		@Override
		public void onSendSuccess(Object obj) {
			try {
				List<Song> got = JSONPARAS.getViews(Song.class,
						((Response) obj).asJSONObject().optJSONArray("songs"));
				if (first) {
					list.clear();
				}
				list.addAll(got);
				if (got.size() > 0) {
					if (first) {
						pageCtroller.reSet();
					} else {
						pageCtroller.add();
					}
				}
				adapter.notifyDataSetChanged(list);
			} catch (Exception e) {
				Toast.makeText(MarketActivity.this, "Error: Unable to load songs",
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onSendFaild(Object obj) {
		}

		@Override
		public void onNetWorksError() {
		}

		@Override
		public void onFinaly() {
			view.onRefreshComplete();
		}
	}

	/** A free or bought song is taken at once; any other is offered for its price first. */
	private void choose(final Song song) {
		if (PaidKeeper.ispaidLocal(this, song)) {
			load(song);
			return;
		}
		// The price as the list shows it: credits = price × 10000.
		final int price = (int) (10000 * Double.parseDouble(song.getPrice()));
		new AlertDialog.Builder(this)
				.setTitle(R.string.piano_dlg_tips)
				.setMessage("购买《" + song.getName() + "》需要" + price + "积分，你现有"
						+ ScoreKeeper.getScore(this) + "积分。")
				.setPositiveButton(R.string.piano_text_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						buy(song, price);
					}
				}).setNegativeButton(R.string.piano_text_cancel, null).show();
	}

	/** Takes the price off the credits, records the song as bought, then takes it. */
	private void buy(final Song song, final int price) {
		try {
			ScoreKeeper.comfirmPaid(this, price, new ScoreKeeper.CallBack() {
				@Override
				public void onFinally() {
					PaidKeeper.comfirmPaidSong(MarketActivity.this, song.getId(), price);
					load(song);
				}
			});
		} catch (Exception e) {
			// Too few credits: nothing is paid.
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/** Fetches the song's MIDI file and returns it to the piano with the hand and mode chosen. */
	private void load(final Song song) {
		final FileUri file = new FileUri(song);
		AppHelper.showProgress("");
		file.getData(new FileUri.callBack() {
			@Override
			public void onLoad(byte[] result) {
				AppHelper.stopProgress();
				if (result != null && result.length > 6 && hasMidiHeader(result)) {
					giveBack(file, result);
				} else {
					new AlertDialog.Builder(MarketActivity.this)
							.setMessage("Error: Unable to open song: " + file.toString())
							.setPositiveButton("OK", null).show();
				}
			}
		});
	}

	private void giveBack(FileUri file, byte[] data) {
		final Intent intent = new Intent();
		intent.putExtra("MidiDataID", data);
		intent.putExtra("MidiTitleID", file.toString());
		intent.putExtra("MidiPromID", file.promt);
		DialogInterface.OnClickListener onHand = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					MyApp.setHandMode(HandMode.left);
					break;
				case 1:
					MyApp.setHandMode(HandMode.right);
					break;
				default:
					MyApp.setHandMode(HandMode.hole);
					break;
				}
			}
		};
		int hand = MyApp.getHandMode() == HandMode.left ? 0
				: MyApp.getHandMode() == HandMode.right ? 1 : 2;
		new AlertDialog.Builder(this)
				.setTitle(R.string.piano_dlg_model_choose)
				.setIcon(R.drawable.icon)
				.setSingleChoiceItems(R.array.piano_hand_item, hand, onHand)
				.setPositiveButton(R.string.piano_dlg_model_learn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finishWith(intent, PianoMode.learn);
					}
				}).setNegativeButton(R.string.piano_dlg_model_practice, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finishWith(intent, PianoMode.free);
					}
				}).show();
	}

	private void finishWith(Intent intent, PianoMode mode) {
		MyApp.setPianoMode(mode);
		MyApp.setSceneMode(SceneMode.play);
		setResult(RESULT_OK, intent);
		finish();
	}

	/** The file must begin with the MIDI tag "MThd". */
	private boolean hasMidiHeader(byte[] data) {
		try {
			return "MThd".equals(new String(data, 0, 4, "US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			return false;
		}
	}
}
