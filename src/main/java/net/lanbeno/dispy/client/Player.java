/*
 * Plays up to four playlists side by side, each read from a `.playinfo.txt` in its own folder
 * under the playlist directory and shown in the matching JavaFX cell. Each MyPlayer walks its own
 * list, skips items that are outside their weekday, hour or end-time window, and moves on when the
 * current item reports that it has finished. Sync and expand markers live in one Synchor that all
 * players share. A marker named in several playlists is the same object in each, so it can hold
 * every player back until all have reached it, or enlarge one player's cell across its neighbours.
 * The constructor must finish loading every player before start runs, because markers are
 * registered only after all playlists exist.
 */
package net.lanbeno.dispy.client;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.scene.layout.Pane;
import javafx.util.Pair;

import net.lanbeno.dispy.client.util.ClientUtil;
import net.lanbeno.dispy.lib.ClientData;
import net.lanbeno.dispy.lib.Log;
import net.lanbeno.dispy.lib.Util;

public class Player {
	private Setting setting;

	/**
	 * Players are built in id order 0 to 3, which matters because an `expanded` line can only find
	 * a marker that a lower-numbered player has already created. If one playlist fails to load,
	 * its entry is cleared and saved, a new playlist is requested, and the constructor returns at
	 * once, so later players, marker pruning and folder cleanup are all skipped.
	 */
	public Player(MainApp mainApp, Setting setting) {
		this.setting = setting;
		// The marker map is emptied so that keys left over from an earlier Player cannot be
		// matched by the new playlists.
		synchor.clear();
		ClientData data = setting.getData();
		for (int i=0; i<4; i++) {
			if (data.play[i] != null && !data.play[i].isEmpty()) {
				// new my player
				try {
					plays[i] = new MyPlayer(i, data.play[i]);
				} catch (Exception e) {
					Log.out(e);
					data.play[i] = null;
					setting.saveData();
					mainApp.requestPlay();
					return;
				}
			}
		}
		// Marker callbacks must be rebuilt after pruning because pruning shifts the playlist
		// indexes, and cleanup uses the play names as they stand once loading is done.
		_removeOverlappingExpandSync();
		_cleanUp();
	}

	/**
	 * Deletes every subdirectory of the playlist folder whose name is not one of the configured
	 * play names. Plain files in that folder are left alone, and a failed delete is only logged.
	 */
	private void _cleanUp() {
		File targetDir = new File(MainApp.DISPY_DIR, "playlist");
		targetDir.mkdirs();
		File[] files = targetDir.listFiles();
		if (files.length > 0) {
			for (File file : files) {
				if (file.isDirectory()) {
					boolean delete = true;
					for (String name : setting.getData().play) {
						if (file.getName().equals(name)) {
							delete = false;
							break;
						}
					}
					if (delete) {
						try {
							Util.rmdir(file);
						} catch (Exception e) { Log.out(e); }
					}
				}
			}
		}
	}

	// remove overlapping expands sync
	private void _removeOverlappingExpandSync() {
		// Constructing the players already registered callbacks, but with indexes that pruning may
		// invalidate, so every marker forgets them here and the loop below registers them again.
		synchor.resetCallback();
		for (int i=0; i<4; i++) {
			if (plays[i] == null) continue;
			// Walks backwards so each removal leaves the indexes still to be visited unchanged.
			// Example: [video, exp_1/1, exp_1/2, image] loses exp_1/1 when j is 2, which leaves
			// [video, exp_1/2, image].
			for (int j=plays[i].playlist.size()-1; j>0; j--) {
				if (plays[i].playlist.get(j).getData().startsWith(Synchor.PREFIX_EXP+i) &&
					plays[i].playlist.get(j-1).getData().startsWith(Synchor.PREFIX_EXP+i)) {
					// The four lists are parallel and share indexes, so every removal must happen
					// in all of them at the same position.
					PlayItem delItem = plays[i].playlist.remove(j-1);
					plays[i].weeklist.remove(j-1);
					plays[i].showlist.remove(j-1);
					plays[i].tilllist.remove(j-1);
					Log.out("**player #"+i+" removed #"+i+"/"+(j-1)+" : "+delItem.getData());
					// The removed marker is the same shared object in other playlists, so it is
					// also dropped from higher-numbered players at whatever index it holds there.
					for (int k=i+1; k<4; k++) {
						if (plays[k] == null) continue;
						int m = plays[k].playlist.indexOf(delItem);
						if (m >= 0) {
							plays[k].playlist.remove(m);
							plays[k].weeklist.remove(m);
							plays[k].showlist.remove(m);
							plays[k].tilllist.remove(m);
							Log.out("**player #"+i+" removed #"+k+"/"+m+" : "+delItem.getData());
						}
					}
				}
			}
			// Treats the list as a loop: if it both starts and ends with this player's expand
			// markers, those two are adjacent in play order, so the last one is removed.
			if (plays[i].playlist.size() > 1) {
				if (plays[i].playlist.get(0).getData().startsWith(Synchor.PREFIX_EXP+i) &&
					plays[i].playlist.get(plays[i].playlist.size()-1).getData().startsWith(Synchor.PREFIX_EXP+i)) {
					PlayItem delItem = plays[i].playlist.remove(plays[i].playlist.size()-1);
					// playlist is already one shorter, so its size is the removed index
					plays[i].weeklist.remove(plays[i].playlist.size());
					plays[i].showlist.remove(plays[i].playlist.size());
					plays[i].tilllist.remove(plays[i].playlist.size());
					Log.out("**player #"+i+" removed #"+i+"/"+plays[i].playlist.size()+" : "+delItem.getData());
					for (int k=i+1; k<4; k++) {
						if (plays[k] == null) continue;
						int m = plays[k].playlist.indexOf(delItem);
						if (m >= 0) {
							plays[k].playlist.remove(m);
							plays[k].weeklist.remove(m);
							plays[k].showlist.remove(m);
							plays[k].tilllist.remove(m);
							Log.out("**player #"+i+" removed #"+k+"/"+m+" : "+delItem.getData());
						}
					}
				}
			}
			// Registration order decides each marker's callback order, and each index now matches
			// the item's final position.
			for (int j=0; j<plays[i].playlist.size(); j++) {
				plays[i].playlist.get(j).setCallback(plays[i], j);
			}
			for (PlayItem item : plays[i].playlist) {
				Log.out("**player #"+i+" re-set "+item.getData());
			}
		}
	}

	/**
	 * `cell[i]` must exist for every loaded player. The cell index matches the player id.
	 */
	public void start(Pane[] cell) {
		for (int i=0; i<4; i++) {
			if (plays[i] == null) continue;
			plays[i].setCell(cell[i]);
			plays[i].start();
		}
	}

	public void stop() {
		for (int i=0; i<4; i++) {
			if (plays[i] == null) continue;
			plays[i].stop();
		}
	}

	/**
	 * Indexed by player id. An empty slot means that position has no playlist.
	 */
	private MyPlayer[] plays = new MyPlayer[4];

	/**
	 * One playlist. `playlist`, `weeklist`, `showlist` and `tilllist` always have the same length,
	 * and entry n of each describes item n.
	 */
	private class MyPlayer implements PlayItem.PlayItemCallback {
		private int id;
		private Pane cell;
		private Rectangle rect;
		private ArrayList<PlayItem> playlist = new ArrayList<>();
		private ArrayList<Pair<Integer,Integer>> weeklist = new ArrayList<>();
		private ArrayList<Pair<Integer,Integer>> showlist = new ArrayList<>();
		private ArrayList<Long> tilllist = new ArrayList<>();
		/**
		 * Index of the item now playing. -1 means nothing is playing, and since no item index is
		 * -1, finish reports that arrive while stopped are ignored.
		 */
		private int currentPlay = -1;

		/**
		 * Reads one item per line. Unknown types, repeated expand keys and unresolved expanded
		 * references add nothing. A missing or empty video or image file throws, and the Player
		 * constructor handles that.
		 */
		private MyPlayer(int id, String dirName) throws Exception {
			this.id = id;

			File dir = new File(MainApp.DISPY_DIR, "playlist" + File.separator + dirName);
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dir, ".playinfo.txt")), "UTF-8"));
			String line;
			int index = 0;
			// `index` counts content and sync lines and gives expand markers their positions.
			// `exp_index` counts only `expanded` lines.
			int exp_index = 0;
			while ((line = reader.readLine()) != null) {
				PlayItem item = null;
				Pair<Integer, Integer> weekPair = new Pair<>(-1, -1);
				Pair<Integer, Integer> showPair = new Pair<>(-1, -1);
				long till = 0;
				String[] v = line.split("˽");
				switch (v[0]) {
				case "video":
					item = new PlayVideo(setting);
					File video;
					// Video lines come in three layouts. With 6 fields there is no duration: week
					// is at 1–2, hours at 3–4 and the file at 5. With 7 fields the duration is at
					// 1, week at 2–3, hours at 4–5 and the file at 6. With 8 fields the end time
					// is at 6 and the file moves to 7.
					if (v.length < 7) {
						video = new File(dir, Util.getFileName(v[5]));
					} else if (v.length < 8) {
						item.setAttr(Integer.parseInt(v[1]), 0);
						video = new File(dir, Util.getFileName(v[6]));
					} else {
						item.setAttr(Integer.parseInt(v[1]), 0);
						video = new File(dir, Util.getFileName(v[7]));
					}
					if (video.exists() && video.length() != 0) {
						item.setData(video.getAbsolutePath());
					} else
						throw new Exception("dispy playlist file error");
					if (v.length < 7) {
						weekPair = new Pair<>(Integer.parseInt(v[1]), Integer.parseInt(v[2]));
						showPair = new Pair<>(Integer.parseInt(v[3]), Integer.parseInt(v[4]));
					} else {
						weekPair = new Pair<>(Integer.parseInt(v[2]), Integer.parseInt(v[3]));
						showPair = new Pair<>(Integer.parseInt(v[4]), Integer.parseInt(v[5]));
					}
					if (v.length == 8) {
						till = Long.parseLong(v[6]);
					}
					index++;
					break;
				case "image":
					item = new PlayImage();
					// Image lines always carry a duration at 1. With 8 fields the end time at 6
					// pushes the file name to 7.
					item.setAttr(Integer.parseInt(v[1]), 0);
					File image;
					if (v.length < 8) {
						image = new File(dir, Util.getFileName(v[6]));
					} else {
						image = new File(dir, Util.getFileName(v[7]));
					}
					if (image.exists() && image.length() != 0) {
						item.setData(image.getAbsolutePath());
					} else
						throw new Exception("dispy playlist file error");
					weekPair = new Pair<>(Integer.parseInt(v[2]), Integer.parseInt(v[3]));
					showPair = new Pair<>(Integer.parseInt(v[4]), Integer.parseInt(v[5]));
					if (v.length == 8) {
						till = Long.parseLong(v[6]);
					}
					index++;
					break;
				case "text1":
					item = new PlayText1();
					// Text, web and style lines carry two attributes at 1–2, week at 3–4 and hours
					// at 5–6. The data is at 7, or at 8 when a 9th field adds an end time at 7.
					item.setAttr(Integer.parseInt(v[1]), Integer.parseInt(v[2]));
					if (v.length < 9) {
						item.setData(v[7]);
					} else {
						item.setData(v[8]);
					}
					weekPair = new Pair<>(Integer.parseInt(v[3]), Integer.parseInt(v[4]));
					showPair = new Pair<>(Integer.parseInt(v[5]), Integer.parseInt(v[6]));
					if (v.length == 9) {
						till = Long.parseLong(v[7]);
					}
					index++;
					break;
				case "text2":
					item = new PlayText2();
					item.setAttr(Integer.parseInt(v[1]), Integer.parseInt(v[2]));
					if (v.length < 9) {
						item.setData(v[7]);
					} else {
						item.setData(v[8]);
					}
					weekPair = new Pair<>(Integer.parseInt(v[3]), Integer.parseInt(v[4]));
					showPair = new Pair<>(Integer.parseInt(v[5]), Integer.parseInt(v[6]));
					if (v.length == 9) {
						till = Long.parseLong(v[7]);
					}
					index++;
					break;
				case "web":
					item = new PlayWeb();
					item.setAttr(Integer.parseInt(v[1]), Integer.parseInt(v[2]));
					if (v.length < 9) {
						item.setData(v[7]);
					} else {
						item.setData(v[8]);
					}
					weekPair = new Pair<>(Integer.parseInt(v[3]), Integer.parseInt(v[4]));
					showPair = new Pair<>(Integer.parseInt(v[5]), Integer.parseInt(v[6]));
					if (v.length == 9) {
						till = Long.parseLong(v[7]);
					}
					index++;
					break;
				case "style1":
					item = new PlayStyle1();
					item.setAttr(Integer.parseInt(v[1]), Integer.parseInt(v[2]));
					if (v.length < 9) {
						item.setData(v[7]);
					} else {
						item.setData(v[8]);
					}
					weekPair = new Pair<>(Integer.parseInt(v[3]), Integer.parseInt(v[4]));
					showPair = new Pair<>(Integer.parseInt(v[5]), Integer.parseInt(v[6]));
					if (v.length == 9) {
						till = Long.parseLong(v[7]);
					}
					index++;
					break;
				case "sync":
					// The same sync id in any playlist returns the same marker object.
					item = synchor.addMarker(v[1]);
					index++;
					break;
				case "expands":
					int exp0 = Integer.parseInt(v[1]);
					int exp1 = Integer.parseInt(v[2]);
					int exp2 = Integer.parseInt(v[3]);
					int exp3 = Integer.parseInt(v[4]);
					// An all-zero line is keyed at `index+999`, so it never collides with a real
					// expand marker that uses the plain index.
					if (exp0 == 0 && exp1 == 0 && exp2 == 0 && exp3 == 0) {
						// all zero, non-expand
						item = synchor.addMarkerExpands(id, index+999, exp0, exp1, exp2, exp3);
					} else {
						item = synchor.addMarkerExpands(id, index, exp0, exp1, exp2, exp3);
					}
					break;
				// Every second `expanded` line adds 999 and so points at an all-zero marker. For
				// example, the second such line "expanded˽0˽3" looks up `dispy_sync_exp_0/1002`.
				case "expanded":
					int expidx = Integer.parseInt(v[1]);
					int expokey = Integer.parseInt(v[2]);
					exp_index++;
					if (exp_index%2 == 0) {
						// non-expand
						expokey += 999;
					}
					item = synchor.addMarkerExpanded(expidx, expokey);
					break;
				}
				if (item != null) {
					item.setCallback(this, playlist.size());
					playlist.add(item);
					weeklist.add(weekPair);
					showlist.add(showPair);
					tilllist.add(till);
					Log.out("**player #"+id+" set "+item.getData());
				}
			}
			reader.close();
		}

		public void setCell(Pane cell) {
			this.cell = cell;
			// Records the cell's original bounds, truncated to ints, so expand markers can compute
			// unions from the starting layout rather than from an already enlarged cell.
			rect = new Rectangle((int)cell.getLayoutX(), (int)cell.getLayoutY(), (int)cell.getPrefWidth(), (int)cell.getPrefHeight());
		}

		public void start() {
			cell.getChildren().clear();
			if (playlist.isEmpty())
				return;
			// Resetting to -1 makes `findNext` consider index 0 first.
			currentPlay = -1;
			play();
		}

		public void stop() {
			// A stopped player starts nothing more: no late finish matches -1, and a pending
			// replay is dropped.
			currentPlay = -1;
			if (replay != null)
				replay.stop = true;
			cell.getChildren().clear();
			for (PlayItem item : playlist)
				item.stop();
		}

		@Override
		public void onFinish(int index) {
			Log.out("**player #"+id+" onFinish "+currentPlay+" -> "+index);
			// Only the item at `currentPlay` can advance the player, so late or repeated reports
			// from other items do nothing.
			if (index != currentPlay)
				return;
			play();
		}

		private void play() {
			Log.out("**player #"+id+" play");
			if (playlist.size() == 0)
				return;
			// If no item is in its schedule window right now, a single pending replay is kept,
			// replacing any earlier one, and scheduling is checked again after 10 seconds.
			int next = findNext(currentPlay);
			Log.out("**player #"+id+" next play "+currentPlay+" -> "+next);
			if (next < 0) {
				// replay after 10 seconds
				if (replay != null)
					replay.stop = true;
				replay = new ReplayThread();
				replay.start();
				return;
			}
			int oldPlay = currentPlay;
			currentPlay = next;
			PlayItem item = playlist.get(currentPlay);

			String data = item.getData();
			Log.out("**player #"+id+" play "+currentPlay+"/"+playlist.size()+" : "+data);

			// `single` is true only when the list holds one item that has no weekday, hour or
			// end-time limit.
			boolean single = false;
			if (currentPlay == 0 && playlist.size() == 1 &&
					showlist.get(currentPlay).getKey() == -1 && showlist.get(currentPlay).getValue() == -1 &&
					weeklist.get(currentPlay).getKey() == -1 && weeklist.get(currentPlay).getValue() == -1 &&
					tilllist.get(currentPlay) == 0) {
				single = true;
			}

			// The new item starts before the old one stops. A marker's start may complete a sync
			// round, but its callbacks are posted later to the FX thread.
			item.start(single);
			// When the index does not change, the cell is left as it is. A content item becomes
			// the cell's only child. A plain sync marker leaves the cell untouched. An expand
			// marker clears the cell only when its position is above 999, which is the all-zero
			// variant. Because PREFIX_EXP begins with PREFIX_SYNC, expand markers count as sync
			// markers here.
			if (oldPlay != currentPlay) {
				if (oldPlay >= 0)
					playlist.get(oldPlay).stop();
				// play only item if is not sync or expands
				if (data != null && !data.startsWith(Synchor.PREFIX_SYNC)) {
					if (item.getParent() == null) {
						item.setPrefSize(cell.getPrefWidth(), cell.getPrefHeight());
						cell.getChildren().add(item);
					}
					for (int i=cell.getChildren().size()-1; i>=0; i--) {
						if (cell.getChildren().get(i) != item) {
							cell.getChildren().remove(i);
						}
					}
				} else if (data != null && data.startsWith(Synchor.PREFIX_EXP)) {
					String[] v = data.split("/");
					if (Integer.parseInt(v[1]) > 999)
						for (int i=cell.getChildren().size()-1; i>=0; i--)
							cell.getChildren().remove(i);
				}
			}
			// ready next item except for sync
			next = findNextReady(currentPlay);
			Log.out("**player #"+id+" next ready "+currentPlay+" -> "+next);
			// Preloads the next content item in cyclic order, regardless of its schedule. This is
			// skipped when that item is the one just left and the current item is a marker.
			if (next >= 0 && next != currentPlay) {
				// skip when the next item is the previous one and the current item is a sync
				if (next != oldPlay || data == null || !data.startsWith(Synchor.PREFIX_SYNC))
					playlist.get(next).ready();
			}
		}

		/**
		 * Checks at most `size` candidates in cyclic order, with the current index itself last.
		 * For example, with size 3 and current 1 it checks 2, 0, then 1.
		 */
		private int findNext(int current) {
			for (int i=playlist.size(); i>0; i--) {
				current++;
				if (current >= playlist.size())
					current = 0;
				if (!checkShowWeek(weeklist.get(current)))
					continue;
				if (!checkShow(showlist.get(current), tilllist.get(current)))
					continue;
				return current;
			}
			// not found
			return -1;
		}

		private int findNextReady(int current) {
			for (int i=playlist.size(); i>0; i--) {
				current++;
				if (current >= playlist.size())
					current = 0;
				if (!playlist.get(current).getData().startsWith(Synchor.PREFIX_SYNC)) {
					return current;
				}
			}
			// not found
			return -1;
		}

		/**
		 * Weekdays run from 0 (Monday) to 6 (Sunday), and the range is inclusive. A negative
		 * bound, a full week (0–6) or a key exactly one above the value (such as 3–2) means no
		 * limit. A key above the value wraps around: 5–1 allows Saturday through Tuesday.
		 */
		private boolean checkShowWeek(Pair<Integer, Integer> pair) {
			if (pair.getKey() >= 0 && pair.getValue() >= 0 &&
					(pair.getKey() - pair.getValue() != 1) &&
					(pair.getKey() != 0 || pair.getValue() != 6)) {
				if (pair.getKey() <= pair.getValue()) {
					// DAY_OF_WEEK gives Sunday as 1 and Monday as 2, so subtracting 2 gives Monday
					// 0 and Sunday -1, and Sunday is then remapped to 6.
					int weekNum = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 2;
					if (weekNum < 0) weekNum = 6;
					if (pair.getKey() > weekNum || weekNum > pair.getValue())
						return false;
					return true;
				} else {
					int weekNum = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 2;
					if (weekNum < 0) weekNum = 6;
					if (pair.getKey() <= weekNum || weekNum <= pair.getValue())
						return true;
					return false;
				}
			} else
				return true;
		}

		/**
		 * An end time at or below 0 means there is none. Hours use the same rules as weekdays over
		 * 0–23. For example, 22–2 shows during hours 22, 23, 0, 1 and 2.
		 */
		private boolean checkShow(Pair<Integer, Integer> pair, long till) {
			if (0 < till && till < System.currentTimeMillis())
				return false;
			if (pair.getKey() >= 0 && pair.getValue() >= 0 &&
					(pair.getKey() - pair.getValue() != 1) &&
					(pair.getKey() != 0 || pair.getValue() != 23)) {
				if (pair.getKey() <= pair.getValue()) {
					int timeNum = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
					if (pair.getKey() > timeNum || timeNum > pair.getValue())
						return false;
					return true;
				} else {
					int timeNum = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
					if (pair.getKey() <= timeNum || timeNum <= pair.getValue())
						return true;
					return false;
				}
			} else
				return true;
		}

		private ReplayThread replay = null;
		/**
		 * Waits on its own thread and then calls `play` on the FX thread. The flag is checked
		 * before posting and again on the FX thread, so a stop or a newer replay cancels it.
		 */
		private class ReplayThread extends Thread {
			private boolean stop = false;
			@Override
			public void run() {
				ClientUtil.sleep(10000L);
				if (stop)
					return;
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						if (stop)
							return;
						play();
					}});
			}
		}
	}

	private Synchor synchor = new Synchor();
	/**
	 * Shared by every player. Markers are keyed by their data string, which is what makes a marker
	 * named in several playlists a single object.
	 */
	private class Synchor {
		private static final String PREFIX_SYNC = "dispy_sync_";
		/**
		 * Begins with PREFIX_SYNC, so every check for sync markers also matches expand markers.
		 */
		private static final String PREFIX_EXP = "dispy_sync_exp_";
		private HashMap<String, SyncMarker> markerMap = new HashMap<>();

		private PlayItem addMarker(String id) {
			String key = PREFIX_SYNC+id;
			SyncMarker item = markerMap.get(key);
			if (item == null) {
				item = new SyncMarker();
				item.setData(key);
				markerMap.put(key, item);
			}
			return item;
		}

		/**
		 * Keys have the form `dispy_sync_exp_<player>/<pos>`. A key that already exists returns
		 * null, and the caller then drops the line.
		 */
		private PlayItem addMarkerExpands(int playerId, int pos, int exp0, int exp1, int exp2, int exp3) {
			String key = PREFIX_EXP+playerId+"/"+pos;
			SyncMarker item = markerMap.get(key);
			if (item == null) {
				item = new SyncMarkerExpands(playerId, new int[]{exp0, exp1, exp2, exp3});
				item.setData(key);
				markerMap.put(key, item);
			} else
				return null;
			return item;
		}

		/**
		 * Only looks up a key and never creates one. It returns null when the owning player has
		 * not defined the marker.
		 */
		public PlayItem addMarkerExpanded(int playerId, int pos) {
			String key = PREFIX_EXP+playerId+"/"+pos;
			return markerMap.get(key);
		}

		private void clear() {
			markerMap.clear();
		}

		private void resetCallback() {
			for (SyncMarker item : markerMap.values())
				item.resetCallback();
		}

		/**
		 * Counts arrivals. Every playlist slot holding this marker registers one callback entry,
		 * so a player that lists the same marker twice counts twice.
		 */
		private class SyncMarker extends PlayItem {
			private String data;
			private int current = 0;
			private ArrayList<PlayItemCallback> callback = new ArrayList<>();
			private ArrayList<Integer> id = new ArrayList<>();

			@Override
			public void setCallback(PlayItemCallback callback, int id) {
				this.callback.add(callback);
				this.id.add(id);
			}
			public void resetCallback() {
				callback.clear();
				id.clear();
			}
			@Override public void setAttr(int duration, int transition) {
			}
			@Override public void setData(String data) {
				this.data = data;
			}
			@Override public String getData() {
				return data;
			}
			@Override
			public void ready() {
			}
			@Override
			public void start(boolean single) {
				// When the count reaches the number of registrations, every registered player gets
				// `onFinish` with its own index. For example, a marker held by players 0 and 2
				// fires on its second start. Each call is posted to the FX thread from a new
				// thread, and the count returns to 0.
				current++;
				Log.out("**sync "+data+" push "+current+"/"+callback.size());
				if (current == callback.size()) {
					// pop all
					for (int i=0; i<current; i++) {
						final int index = i;
						new Thread() {
							@Override
							public void run() {
								Platform.runLater(new Runnable() {
									@Override
									public void run() {
										callback.get(index).onFinish(id.get(index));
										Log.out("**sync "+data+" pop "+(index+1)+"/"+id.get(index));
									}});
							}}.start();
					}
					current = 0;
				}
			}
			@Override
			public void stop() {
				// Drops any partial count, even if other players are still waiting on this marker.
				current = 0;
			}
		}

		private class SyncMarkerExpands extends SyncMarker {
			/**
			 * This player id is a separate field from the inherited list of callback indexes that
			 * has the same name.
			 */
			private int id;
			private int[] expands;
			/**
			 * Set by `start`, so the resize below runs only on the first `stop` after each start,
			 * even though several players may stop this shared object.
			 */
			private boolean active;
			public SyncMarkerExpands(int id, int[] expands) {
				this.id = id;
				this.expands = expands;
			}
			@Override
			public void start(boolean single) {
				active = true;
				super.start(single);
			}
			@Override
			public void stop() {
				super.stop();
				if (active) {
					active = false;
          // The new bounds are the owner's original rectangle joined with the original rectangle
          // of every existing player whose flag is non-zero. For example, (0,0,960,540) with
          // (960,0,960,540) gives (0,0,1920,540). With all flags zero, the cell goes back to its
          // own bounds.
          Rectangle rect = new Rectangle(plays[id].rect);
          for (int i=0; i<expands.length; i++) {
            if (expands[i] == 0
              || plays[i] == null)
              continue;
            rect.setBounds(rect.union(plays[i].rect));
          }
					plays[id].cell.setLayoutX(rect.x);
					plays[id].cell.setLayoutY(rect.y);
					plays[id].cell.setPrefSize(rect.getWidth(), rect.getHeight());
					// Brought to the front so the enlarged cell is drawn over the cells it now
					// covers.
					plays[id].cell.toFront();
				}
			}
		}
	}
}
