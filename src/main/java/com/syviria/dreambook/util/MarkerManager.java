/*
 * Keeps, for one owner, an in-memory map from marker name to that marker's user-placed 3D buttons.
 * On construction the map is loaded from a combined ugcConfig.json or, when that file is absent,
 * from per-marker JSON files in the owner's folder. Callers edit buttons through the add, remove,
 * position and URL-replace calls, then persist with saveMarkers (one combined file) or
 * saveButtonsPerMarker (one file per marker). URLs that are replaced or removed are queued and
 * deleted on a background thread only when saveMarkers runs. applySelectedUrl acts on the button
 * last given to setSelectedButton.
 */
package com.syviria.dreambook.util;

import android.text.TextUtils;

import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.JSONMarker;
import com.syviria.dreambook.model.Vector3D;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MarkerManager {
	/**
	 * Owner's button folder from ARUtil. configPath and per-marker file names are appended to it
	 * directly, so it is expected to end with a separator.
	 */
	private String dirPath;
	private String configPath;	//json数据配置文件的路径
	private Button3D selectedButton;
	private HashMap<String, JSONMarker> markersByName = new HashMap<String, JSONMarker>(); // 以标志物名(mk_31_A...)为key的JSON数据
	/**
	 * These files stay on disk until saveMarkers hands a copy of this list to a background thread
	 * and empties it.
	 */
	private List<String> pendingDeleteUrls = new ArrayList<String>(); // 要删除的目标URL
	private String ownerId;

	public MarkerManager(String ownerId) {
		this.ownerId = ownerId;
		// Paths must be set before loading, since loadMarkers reads both configPath and dirPath.
		initPaths(ownerId);
		loadMarkers();
	}

	public void setSelectedButton(Button3D button) {
		selectedButton = button;
	}

	public HashMap<String, Button3D> getButton3Ds(String markerName) {
		// Returns null when no marker of that name is loaded.
		JSONMarker jsonMarker = markersByName.get(markerName);
		if (jsonMarker != null) {
			return jsonMarker.getButton3Ds();
		} else {
			return null;
		}
	}

	public void addButton3D(String markerName, Button3D button) {
		// Creates the marker entry on first use, so adding a button under an unknown name still
		// succeeds.
		JSONMarker jsonMarker = markersByName.get(markerName);
		if (jsonMarker != null) {
			jsonMarker.pushButton3D(button);
		} else {
			jsonMarker = new JSONMarker();
			jsonMarker.pushButton3D(button);
			markersByName.put(markerName, jsonMarker);
		}
	}

	public void setButtonPosition(String markerName, String buttonName, Vector3D position) {
		HashMap<String, Button3D> buttons = getButton3Ds(markerName);
		if (buttons != null) {
			if (buttons.containsKey(buttonName)) {
				Button3D btn = buttons.get(buttonName);
				btn.setPosition(position);
			}
		}
	}

	/**
	 * Consumes the selection: it is cleared even when the marker or button ID is not found. A
	 * second call returns false until setSelectedButton is called again.
	 */
	public boolean applySelectedUrl(String markerName, String newUrl) {
		boolean result = false;
		if (this.selectedButton != null) {
			result = replaceButtonUrl(markerName, this.selectedButton.getID(), newUrl);
			this.selectedButton = null;
		}
		return result;
	}

	public void saveMarkers() {
		// 保存 ugcConfig.json
		if (!markersByName.isEmpty()) {
			Iterator<Map.Entry<String, JSONMarker>> it = markersByName.entrySet().iterator();
			if (it != null) {
				JSONObject jsonObj = new JSONObject();
				while (it.hasNext()) {
					Map.Entry<String, JSONMarker> entry = it.next();
					if (entry != null && entry.getValue() instanceof JSONMarker) {
						HashMap<String, Button3D> buttons = entry.getValue().getButton3Ds();
						Collection<Button3D> btns = buttons.values();
						BookJsonStore.getInstance().addButtons3D(jsonObj, entry.getKey(), this.ownerId, btns);
					}
				}
				BookJsonStore.getInstance().saveJsonObject(jsonObj, this.configPath);
			}
		} else {
			FileUtils.removeDirectory(dirPath);
		}

		if (pendingDeleteUrls.size() > 0) {
			// Copies and clears the queue before starting the thread, so URLs queued after this
			// call go into the emptied list and are not touched by the running deletions.
			final List<String> urlsToDelete = new ArrayList<String>(pendingDeleteUrls);
			pendingDeleteUrls.clear();
			new Thread(new Runnable() {
				@Override
				public void run() {
					for (String url : urlsToDelete) {
						FileUtils.deleteFilePath(url);
					}
				}
			}).start();
		}
	}

	public void removeButton3D(String markerName, Button3D button) {
		JSONMarker jsonMarker = markersByName.get(markerName);
		if (jsonMarker != null) {
			HashMap<String, Button3D> buttons = jsonMarker.getButton3Ds();
			if (!buttons.isEmpty()) {
				if (buttons.containsKey(button.getID())) {
					buttons.remove(button.getID());
					// When the last button of a marker goes, the marker leaves the map and its
					// per-marker file is deleted at once. The button's own URL is only queued
					// until the next saveMarkers.
					if (buttons.isEmpty()) {
						// 标志物已无按钮，删除其json文件
						markersByName.remove(markerName);
						String markerJsonPath = this.dirPath + markerName + ".json";
						if (FileUtils.fileExists(markerJsonPath)) {
							FileUtils.deleteFilePath(markerJsonPath);
						}
					}
					pendingDeleteUrls.add(button.getUrl());
				}
			}
		}
	}

	/**
	 * Unlike saveMarkers, this writes each marker to dirPath plus its name plus .json under the
	 * fixed key btns. It neither deletes queued URLs nor removes the folder when no markers
	 * remain.
	 */
	public void saveButtonsPerMarker() {
		// 保存
		if (!markersByName.isEmpty()) {
			Iterator<Map.Entry<String, JSONMarker>> it = markersByName.entrySet().iterator();
			if (it != null) {
				JSONObject jsonObj;
				String savePath;
				while (it.hasNext()) {
					Map.Entry<String, JSONMarker> entry = it.next();
					if (entry != null && entry.getValue() instanceof JSONMarker) {
						HashMap<String, Button3D> buttons = entry.getValue().getButton3Ds();
						Collection<Button3D> btns = buttons.values();
						jsonObj = new JSONObject();
						savePath = this.dirPath + entry.getKey() + ".json";
						BookJsonStore.getInstance().addButtons3D(jsonObj, "btns", this.ownerId, btns);
						BookJsonStore.getInstance().saveJsonObject(jsonObj, savePath);
					}
				}
			}
		}
	}

	/**
	 * Builds a fresh map from marker name to button count; it is empty when nothing is loaded.
	 */
	public HashMap<String, Integer> countButton3Ds() {
		HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
		Iterator<Map.Entry<String, JSONMarker>> it = markersByName.entrySet().iterator();
		if (it != null) {
			while (it.hasNext()) {
				Map.Entry<String, JSONMarker> entry = it.next();
				if (entry != null) {
					if (entry.getValue() instanceof JSONMarker) {
						HashMap<String, Button3D> buttons = entry.getValue().getButton3Ds();
						hashMap.put(entry.getKey(), buttons.size());
					}
				}
			}
		}
		return hashMap;
	}

	private boolean replaceButtonUrl(String markerName, String buttonID, String newUrl) {
		boolean result = false;
		HashMap<String, Button3D> buttons = getButton3Ds(markerName);
		if (buttons != null) {
			if (buttons.containsKey(buttonID)) {
				Button3D btn = buttons.get(buttonID);
				// The old URL is queued before it is overwritten, so its file is removed at the
				// next saveMarkers.
				pendingDeleteUrls.add(btn.getUrl());
				btn.setUrl(newUrl);
				result = true;
			}
		}
		return result;
	}

	private void initPaths(String ownerId) {
		dirPath = ARUtil.getInstance().getCustomBtnDir(ownerId);
		if (!TextUtils.isEmpty(this.dirPath)) {
			FileUtils.createDirectory(this.dirPath);
		}
		configPath = this.dirPath + "ugcConfig.json";
	}

	private void loadMarkers() {
		File configFile = new File(this.configPath);
		if (configFile != null) {
			// The combined file takes precedence; per-marker files are read only when it does not
			// exist.
			if (configFile.exists()) {
				HashMap<String, JSONMarker> markerCache = MarkerParser.getInstance().loadMarkers(this.configPath, this.ownerId);
				if (markerCache != null) {
					markersByName.putAll(markerCache);
				}
			} else {
				File dirFile = new File(this.dirPath);
				if (dirFile != null && dirFile.isDirectory()) {
					File[] files = dirFile.listFiles();
					if (files != null && files.length > 0) {
						String name, filePath;
						int suffixIndex;
						JSONMarker jsonMarker;
						for (File file : files) {
							filePath = file.getAbsolutePath();
							name = file.getName();
							// The marker name is the file name up to its first dot, so
							// mk_31_A.json maps to mk_31_A. Files without a dot are skipped.
							suffixIndex = name.indexOf(".");
							if (suffixIndex != -1) {
								jsonMarker = MarkerParser.getInstance().loadMarker(filePath, this.ownerId);
								if (jsonMarker != null) {
									markersByName.put(name.substring(0, suffixIndex), jsonMarker);
								}
							}
						}
					}
				}
			}
		}
	}

	public String getDirPath() {
		return dirPath;
	}
}
