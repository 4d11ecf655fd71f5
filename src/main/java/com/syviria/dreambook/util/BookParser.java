package com.syviria.dreambook.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Audio;
import com.syviria.dreambook.model.BaseAction;
import com.syviria.dreambook.model.BaseEvent;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.Button3DZone;
import com.syviria.dreambook.model.CardCourse;
import com.syviria.dreambook.model.CommonModel3D;
import com.syviria.dreambook.model.Environment;
import com.syviria.dreambook.model.Game;
import com.syviria.dreambook.model.Group;
import com.syviria.dreambook.model.Image2D;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.Model3D;
import com.syviria.dreambook.model.Page;
import com.syviria.dreambook.model.ReadThroughAudio;
import com.syviria.dreambook.model.Region;
import com.syviria.dreambook.model.SceneImage;
import com.syviria.dreambook.model.Size;
import com.syviria.dreambook.model.Touch360SceneEvent;
import com.syviria.dreambook.model.TouchButtonEvent;
import com.syviria.dreambook.model.TouchButtonZoneEvent;
import com.syviria.dreambook.model.TouchModelEvent;
import com.syviria.dreambook.model.TrackedEvent;
import com.syviria.dreambook.model.Vector2D;
import com.syviria.dreambook.model.Vector3D;
import com.syviria.dreambook.model.Video2D;
import com.syviria.dreambook.model.Website;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 解析书本的配置文件 others/config.xml。
 *
 * <pre>
 * &lt;book width="1024" height="768"&gt;                  页面尺寸（getBookSize）
 *   &lt;environment bookMode="1" previewPageImageID="m1" trackMode="1" modelSwitching="0"
 *       promptType="0" recognitionType="0" card4DType="0" existModel="1" continuousScan="0"
 *       templateID="t1"/&gt;
 *   &lt;resources&gt;&lt;resource id="r1" path="audios/1.mp3"/&gt;&lt;/resources&gt;   路径相对书本目录
 *   &lt;markers&gt;
 *     &lt;marker id="m1" file="1.jpg" x="0" y="0" width="1024" height="768"&gt;  图片在 markers/ 下
 *       &lt;page index="1" courseID="第一课"/&gt;                          页码从1开始
 *     &lt;/marker&gt;
 *     &lt;scan id="m1b" file="1b.jpg" page="1"/&gt;            只用于识别、不单独成页的标识图
 *   &lt;/markers&gt;
 *   &lt;courses&gt;&lt;course name="第一课" chapterID="1" parentChapterID="0" locked="0" lockScore="0"
 *       testPaperCount="0" pages="1,2"/&gt;&lt;/courses&gt;
 *   &lt;readThrough&gt;&lt;audio courseID="第一课" audioID="r1" start="0" end="-1"/&gt;&lt;/readThrough&gt;
 *   &lt;events&gt;
 *     &lt;event type="DE_EVENT_TRACKED" id="e1" markerID="m1" firstGroupID="g1"&gt;
 *       (touch events name actionID; DE_EVENT_TOUCH_MODEL adds colliderName,
 *        DE_EVENT_TOUCH_360_SCENE adds x and y)
 *       &lt;group id="g1"&gt;
 *         &lt;action type="DE_ACTION_AUDIO" id="a1" audioID="r1" loop="0" start="0" end="-1"/&gt;
 *         &lt;action type="DE_ACTION_2D_IMAGE" id="i1" imageID="r2"/&gt;
 *         &lt;action type="DE_ACTION_2D_VIDEO" id="v1" videoID="r3" start="0" end="-1"/&gt;
 *         &lt;action type="DE_ACTION_3D_BUTTON" id="b1" imageID="r4" zone="0" answer="0" x="0" y="0"
 *             z="0" scaleX="1" scaleY="1" scaleZ="1" animation="0" offset="0" offsetSpeed="1"/&gt;
 *         &lt;action type="DE_ACTION_3D_MODEL" id="d1" modelID="r5" resStoreID="" resStoreType="1"
 *             resStorePath="" cameraBackground="0" movemode="0"/&gt;
 *         &lt;action type="DE_ACTION_3D_COMMON_MODEL" id="c1" modelID="r6" resStoreID=""
 *             resStoreType="1" resStorePath="" caption="" exhibitionStyle="0"/&gt;
 *         &lt;action type="DE_ACTION_WEBSITE" id="w1" link="http://…" linkSource=""/&gt;
 *         &lt;action type="DE_ACTION_360_SCENE_IMAGE" id="s1" imageID="r7" audioID="" actionID=""/&gt;
 *         &lt;action type="DE_ACTION_GAME" id="g1" gameID="" showStyle="" linkedResources=""/&gt;
 *       &lt;/group&gt;
 *     &lt;/event&gt;
 *   &lt;/events&gt;
 * &lt;/book&gt;
 * </pre>
 *
 * Events are keyed by their event key ("DE_EVENT_TRACKED+m1", "DE_EVENT_TOUCH_BUTTON+b1" …).
 * loadBook/loadResources keep the parsed book until the next load or clear(); the read… methods
 * and loadEnvironment only return what they read.
 */
public class BookParser {

	private static final String TAG = "BookParser";

	private static BookParser instance = null;

	private Context mContext = null;

	private Environment mEnvironment = new Environment();
	private Size mBookSize = null;
	private HashMap<String, String> mResourcePaths = new HashMap<String, String>();
	private ArrayList<Marker> mMarkers = new ArrayList<Marker>();
	private ArrayList<Marker> mPagedMarkers = new ArrayList<Marker>();
	private ArrayList<Integer> mPageIndexes = new ArrayList<Integer>();
	private ArrayList<CardCourse> mCardCourses = new ArrayList<CardCourse>();
	private HashMap<String, ReadThroughAudio> mReadThroughAudios = new HashMap<String, ReadThroughAudio>();
	private HashMap<String, BaseEvent> mEventMap = new HashMap<String, BaseEvent>();

	private BookParser() {
	}

	public static synchronized BookParser getInstance() {
		if (instance == null) {
			instance = new BookParser();
		}
		return instance;
	}

	/**
	 * The context handed to every action that is parsed afterwards.
	 */
	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Loads the whole book. Marker and resource paths are made absolute under bookPath. A missing
	 * or broken config leaves the parser empty, with the default environment.
	 */
	public synchronized void loadBook(String guid, String bookPath, String configPath) {
		Log.d(TAG, "loadBook " + guid + " " + configPath);
		clear();
		Element root = readRoot(configPath);
		if (root == null) {
			return;
		}
		int width = intAttr(root, "width", 0);
		int height = intAttr(root, "height", 0);
		mBookSize = new Size(width, height);
		Element environment = child(root, "environment");
		if (environment != null) {
			fillEnvironment(mEnvironment, environment);
		}
		mResourcePaths.putAll(parseResources(root, bookPath));
		parseMarkers(root, bookPath, mMarkers, mPagedMarkers);
		for (Marker marker : mMarkers) {
			int index = marker.getPageIndex();
			if (index != -1 && !mPageIndexes.contains(index)) {
				mPageIndexes.add(index);
			}
		}
		Collections.sort(mPageIndexes);
		parseCourses(root);
		parseReadThrough(root);
		mEventMap.putAll(parseEvents(root, mResourcePaths));
	}

	/**
	 * Loads a downloaded book from its config alone; the book folder is the one holding
	 * "others/config.xml".
	 */
	public void loadResources(String configPath) {
		loadBook(null, bookDirOf(configPath), configPath);
	}

	/**
	 * The environment of a config, or null when the config cannot be read.
	 */
	public Environment loadEnvironment(String basePath, String configPath) {
		Element root = readRoot(configPath);
		if (root == null) {
			return null;
		}
		Environment environment = new Environment();
		Element element = child(root, "environment");
		if (element != null) {
			fillEnvironment(environment, element);
		}
		return environment;
	}

	/**
	 * Resource id to absolute path under basePath; empty when the config cannot be read.
	 */
	public HashMap<String, String> readResourcePaths(String basePath, String configPath) {
		Element root = readRoot(configPath);
		return root == null ? new HashMap<String, String>() : parseResources(root, basePath);
	}

	/**
	 * The events of the page whose marker is markerID: its tracked event and every touch event
	 * reachable from the actions it runs. An empty markerID gives all events.
	 */
	public HashMap<String, BaseEvent> readEvents(String configPath, String markerID) {
		Element root = readRoot(configPath);
		if (root == null) {
			return new HashMap<String, BaseEvent>();
		}
		HashMap<String, BaseEvent> events = parseEvents(root, parseResources(root, bookDirOf(configPath)));
		if (TextUtils.isEmpty(markerID)) {
			return events;
		}
		HashMap<String, BaseEvent> pageEvents = new HashMap<String, BaseEvent>();
		LinkedList<String> keys = new LinkedList<String>();
		keys.add(MXRConstant.EVENT_TYPE.DE_EVENT_TRACKED + "+" + markerID);
		while (!keys.isEmpty()) {
			String key = keys.removeFirst();
			BaseEvent event = events.get(key);
			if (event == null || pageEvents.containsKey(key)) {
				continue;
			}
			pageEvents.put(key, event);
			for (Group group : event.getGroups().values()) {
				if (group == null) {
					continue;
				}
				for (BaseAction action : group.getActions()) {
					String actionID = action.getID();
					for (BaseEvent other : events.values()) {
						if (actionID != null && actionID.equals(touchActionID(other))) {
							keys.add(other.getEventKeyID());
						}
					}
				}
			}
		}
		return pageEvents;
	}

	/**
	 * The page index of the marker markerID, or -1 when it has no page or the config cannot be
	 * read.
	 */
	public int getPageIndex(String configPath, String markerID) {
		Element root = readRoot(configPath);
		if (root == null || TextUtils.isEmpty(markerID)) {
			return -1;
		}
		ArrayList<Marker> markers = new ArrayList<Marker>();
		parseMarkers(root, "", markers, markers);
		for (Marker marker : markers) {
			if (markerID.equals(marker.getMarkerID())) {
				return marker.getPageIndex();
			}
		}
		return -1;
	}

	/**
	 * The defaults of Environment until a book with an environment was loaded.
	 */
	public Environment getEnvironment() {
		return mEnvironment;
	}

	public Size getBookSize() {
		return mBookSize;
	}

	/**
	 * The markers shown as pages, ordered by page index.
	 */
	public ArrayList<Marker> getMarkers() {
		return mMarkers;
	}

	/**
	 * The markers that are only recognised, each standing for a page shown by another marker.
	 */
	public ArrayList<Marker> getPagedMarkers() {
		return mPagedMarkers;
	}

	/**
	 * The distinct page indexes of the book, ascending.
	 */
	public ArrayList<Integer> getPageIndexes() {
		return mPageIndexes;
	}

	public HashMap<String, BaseEvent> getEventMap() {
		return mEventMap;
	}

	public HashMap<String, String> getResourcePaths() {
		return mResourcePaths;
	}

	public ArrayList<CardCourse> getCardCourses() {
		return mCardCourses;
	}

	/**
	 * Course name to the audio that reads the whole course.
	 */
	public HashMap<String, ReadThroughAudio> getReadThroughAudios() {
		return mReadThroughAudios;
	}

	/**
	 * True when a page, once recognised, plays audio.
	 */
	public boolean hasAudio() {
		for (BaseEvent event : mEventMap.values()) {
			if (!(event instanceof TrackedEvent)) {
				continue;
			}
			for (Group group : event.getGroups().values()) {
				if (group == null) {
					continue;
				}
				for (BaseAction action : group.getActions()) {
					if (action instanceof Audio) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Empties every collection (the lists handed out are emptied too), resets the environment to
	 * its defaults and forgets the size.
	 */
	public synchronized void clear() {
		mEnvironment = new Environment();
		mBookSize = null;
		mResourcePaths.clear();
		mMarkers.clear();
		mPagedMarkers.clear();
		mPageIndexes.clear();
		mCardCourses.clear();
		mReadThroughAudios.clear();
		mEventMap.clear();
	}

	// ------------------------------------------------------------------ parts of the config

	/**
	 * The book folder of a config at "<book>/others/config.xml".
	 */
	private static String bookDirOf(String configPath) {
		File others = new File(configPath).getParentFile();
		return others != null && others.getParentFile() != null ? others.getParent() : "";
	}

	private Element readRoot(String configPath) {
		if (TextUtils.isEmpty(configPath) || !new File(configPath).isFile()) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
			setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
			setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			Document document = factory.newDocumentBuilder().parse(new File(configPath));
			return document.getDocumentElement();
		} catch (Exception e) {
			Log.e(TAG, "config parse error: " + configPath + " " + e);
			return null;
		}
	}

	private static void setFeatureIfSupported(DocumentBuilderFactory factory, String name, boolean value) {
		try {
			factory.setFeature(name, value);
		} catch (ParserConfigurationException e) {
			Log.w(TAG, "parser feature not supported: " + name);
		}
	}

	private void fillEnvironment(Environment environment, Element element) {
		environment.setBookModeType(intAttr(element, "bookMode", 0));
		environment.setPreviewPageImageID(element.getAttribute("previewPageImageID"));
		if (element.hasAttribute("trackMode")) {
			environment.setTrackMode(element.getAttribute("trackMode"));
		}
		if (element.hasAttribute("modelSwitching")) {
			environment.setModelSwitching(element.getAttribute("modelSwitching"));
		}
		if (element.hasAttribute("promptType")) {
			environment.setPromptType(element.getAttribute("promptType"));
		}
		if (element.hasAttribute("recognitionType")) {
			environment.setRecognitionType(element.getAttribute("recognitionType"));
		}
		if (element.hasAttribute("card4DType")) {
			environment.setCard4DType(element.getAttribute("card4DType"));
		}
		if (element.hasAttribute("existModel")) {
			environment.setExistModel(element.getAttribute("existModel"));
		}
		if (element.hasAttribute("continuousScan")) {
			environment.setContinuousScan(element.getAttribute("continuousScan"));
		}
		if (element.hasAttribute("templateID")) {
			environment.setTemplateID(element.getAttribute("templateID"));
		}
	}

	private HashMap<String, String> parseResources(Element root, String basePath) {
		HashMap<String, String> paths = new HashMap<String, String>();
		for (Element resource : children(child(root, "resources"), "resource")) {
			String id = resource.getAttribute("id");
			String path = resource.getAttribute("path");
			if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(path)) {
				paths.put(id, new File(basePath, path).getAbsolutePath());
			}
		}
		return paths;
	}

	/**
	 * Page markers go to pages, ordered by page index (markers without a page keep their place at
	 * the end); scan-only markers go to scans.
	 */
	private void parseMarkers(Element root, String bookPath, ArrayList<Marker> pages, ArrayList<Marker> scans) {
		Element markers = child(root, "markers");
		String markerDir = bookPath + MXRConstant.MARKERS_NAME;
		ArrayList<Marker> pageMarkers = new ArrayList<Marker>();
		for (Element element : children(markers, "marker")) {
			Marker marker = newMarker(element, markerDir);
			Element pageElement = child(element, "page");
			if (pageElement != null) {
				Page page = new Page();
				page.setMarkerID(marker.getMarkerID());
				page.setPageIndex(intAttr(pageElement, "index", -1));
				if (pageElement.hasAttribute("courseID")) {
					page.setCourseID(pageElement.getAttribute("courseID"));
				}
				marker.setPage(page);
			}
			pageMarkers.add(marker);
		}
		Collections.sort(pageMarkers, new Comparator<Marker>() {
			@Override
			public int compare(Marker a, Marker b) {
				int ia = a.getPageIndex() == -1 ? Integer.MAX_VALUE : a.getPageIndex();
				int ib = b.getPageIndex() == -1 ? Integer.MAX_VALUE : b.getPageIndex();
				return ia < ib ? -1 : (ia == ib ? 0 : 1);
			}
		});
		pages.addAll(pageMarkers);

		for (Element element : children(markers, "scan")) {
			Marker marker = newMarker(element, markerDir);
			int index = intAttr(element, "page", -1);
			for (Marker pageMarker : pageMarkers) {
				if (pageMarker.getPageIndex() == index && index != -1) {
					Page page = new Page();
					page.setMarkerID(pageMarker.getMarkerID());
					page.setPageIndex(index);
					page.setCourseID(pageMarker.getPage().getCourseID());
					marker.setPage(page);
					break;
				}
			}
			scans.add(marker);
		}
	}

	private Marker newMarker(Element element, String markerDir) {
		Marker marker = new Marker();
		marker.setMarkerId(element.getAttribute("id"));
		String file = element.getAttribute("file");
		if (!TextUtils.isEmpty(file)) {
			marker.setPath(new File(markerDir, file).getAbsolutePath());
		}
		if (element.hasAttribute("width")) {
			marker.setRegion(new Region(intAttr(element, "x", 0), intAttr(element, "y", 0),
					intAttr(element, "width", 0), intAttr(element, "height", 0)));
		}
		return marker;
	}

	private void parseCourses(Element root) {
		for (Element element : children(child(root, "courses"), "course")) {
			CardCourse course = new CardCourse();
			course.setCardName(element.getAttribute("name"));
			course.setChapterID(intAttr(element, "chapterID", 0));
			course.setParentChapterID(intAttr(element, "parentChapterID", 0));
			course.setIslocked(intAttr(element, "locked", 0) == 1);
			course.setLockScore(intAttr(element, "lockScore", 0));
			course.setTestPaperCount(intAttr(element, "testPaperCount", 0));
			for (String index : element.getAttribute("pages").split(",")) {
				try {
					course.addPageIndex(Integer.parseInt(index.trim()));
				} catch (NumberFormatException e) {
					// an empty list or a stray comma
				}
			}
			mCardCourses.add(course);
		}
	}

	private void parseReadThrough(Element root) {
		for (Element element : children(child(root, "readThrough"), "audio")) {
			ReadThroughAudio audio = new ReadThroughAudio();
			audio.setAudioID(element.getAttribute("audioID"));
			audio.setStartTime(floatAttr(element, "start", 0));
			audio.setEndTime(floatAttr(element, "end", -1));
			mReadThroughAudios.put(element.getAttribute("courseID"), audio);
		}
	}

	private HashMap<String, BaseEvent> parseEvents(Element root, HashMap<String, String> resources) {
		HashMap<String, BaseEvent> events = new HashMap<String, BaseEvent>();
		for (Element element : children(child(root, "events"), "event")) {
			BaseEvent event = newEvent(element);
			if (event == null) {
				continue;
			}
			event.setID(element.getAttribute("id"));
			String markerID = event instanceof TrackedEvent ? ((TrackedEvent) event).getMarkerID() : null;
			String firstGroupID = element.getAttribute("firstGroupID");
			for (Element groupElement : children(element, "group")) {
				Group group = new Group();
				group.setGroupID(groupElement.getAttribute("id"));
				for (Element actionElement : children(groupElement, "action")) {
					BaseAction action = newAction(actionElement, markerID, resources);
					if (action != null) {
						group.pushAction(action);
					}
				}
				if (TextUtils.isEmpty(firstGroupID)) {
					firstGroupID = group.getGroupID();
				}
				event.pushGroup(group.getGroupID(), group);
			}
			event.setFirstGroupID(firstGroupID);
			Group first = event.getInstanceGroup();
			if (first != null && first.getActions().size() > 0) {
				event.setFirstActionType(first.getActions().get(0).getActionType());
			}
			event.setEventKeyID();
			events.put(event.getEventKeyID(), event);
		}
		return events;
	}

	private BaseEvent newEvent(Element element) {
		String type = element.getAttribute("type");
		String actionID = element.getAttribute("actionID");
		BaseEvent event;
		if ("DE_EVENT_TRACKED".equals(type)) {
			TrackedEvent tracked = new TrackedEvent();
			tracked.setMarkerID(element.getAttribute("markerID"));
			event = tracked;
		} else if ("DE_EVENT_TOUCH_BUTTON".equals(type)) {
			TouchButtonEvent touch = new TouchButtonEvent();
			touch.setActionID(actionID);
			event = touch;
		} else if ("DE_EVENT_TOUCH_ZONE_BUTTON".equals(type)) {
			TouchButtonZoneEvent touch = new TouchButtonZoneEvent();
			touch.setActionID(actionID);
			event = touch;
		} else if ("DE_EVENT_TOUCH_MODEL".equals(type)) {
			TouchModelEvent touch = new TouchModelEvent();
			touch.setActionID(actionID);
			touch.setColliderName(element.getAttribute("colliderName"));
			event = touch;
		} else if ("DE_EVENT_TOUCH_360_SCENE".equals(type)) {
			Touch360SceneEvent touch = new Touch360SceneEvent();
			touch.setActionID(actionID);
			touch.setPosition(new Vector2D(floatAttr(element, "x", 0), floatAttr(element, "y", 0)));
			event = touch;
		} else {
			Log.w(TAG, "unknown event type: " + type);
			return null;
		}
		event.setEventType(type);
		return event;
	}

	/**
	 * The action id a touch event answers to; null for tracked events.
	 */
	private static String touchActionID(BaseEvent event) {
		if (event instanceof TouchButtonEvent) {
			return ((TouchButtonEvent) event).getActionID();
		} else if (event instanceof TouchButtonZoneEvent) {
			return ((TouchButtonZoneEvent) event).getActionID();
		} else if (event instanceof TouchModelEvent) {
			return ((TouchModelEvent) event).getActionID();
		} else if (event instanceof Touch360SceneEvent) {
			return ((Touch360SceneEvent) event).getActionID();
		}
		return null;
	}

	private BaseAction newAction(Element element, String markerID, HashMap<String, String> resources) {
		String type = element.getAttribute("type");
		BaseAction action;
		if ("DE_ACTION_AUDIO".equals(type)) {
			Audio audio = new Audio();
			audio.setAudioID(element.getAttribute("audioID"));
			audio.setIsLoop(intAttr(element, "loop", 0) == 1);
			audio.setStartTime(floatAttr(element, "start", 0));
			audio.setEndTime(floatAttr(element, "end", -1));
			audio.setFromTrackEvent(markerID != null);
			audio.setResourcePath(resources.get(audio.getAudioID()));
			action = audio;
		} else if ("DE_ACTION_2D_IMAGE".equals(type)) {
			Image2D image = new Image2D();
			image.setImageID(element.getAttribute("imageID"));
			image.setResourcePath(resources.get(image.getImageID()));
			action = image;
		} else if ("DE_ACTION_2D_VIDEO".equals(type)) {
			Video2D video = new Video2D();
			video.setVideoID(element.getAttribute("videoID"));
			video.setResourcePath(resources.get(video.getVideoID()));
			video.setStartTime(floatAttr(element, "start", 0));
			video.setEndTime(floatAttr(element, "end", -1));
			action = video;
		} else if ("DE_ACTION_3D_BUTTON".equals(type)) {
			Button3D button = intAttr(element, "zone", 0) == 1 ? new Button3DZone() : new Button3D();
			button.setImageID(element.getAttribute("imageID"));
			button.setIsAnswer(intAttr(element, "answer", 0) == 1);
			button.setMarkerID(markerID);
			button.setPosition(new Vector3D(floatAttr(element, "x", 0), floatAttr(element, "y", 0),
					floatAttr(element, "z", 0)));
			button.setScale(new Vector3D(floatAttr(element, "scaleX", 1), floatAttr(element, "scaleY", 1),
					floatAttr(element, "scaleZ", 1)));
			button.setAnimationTypes(intAttr(element, "animation", 0));
			button.setOffset(floatAttr(element, "offset", 0));
			button.setOffsetSpeed(floatAttr(element, "offsetSpeed", 1));
			action = button;
		} else if ("DE_ACTION_3D_MODEL".equals(type)) {
			Model3D model = new Model3D();
			model.setModelID(element.getAttribute("modelID"));
			model.setMarkerID(markerID);
			model.setResStoreID(element.getAttribute("resStoreID"));
			model.setResStoreType(intAttr(element, "resStoreType", 1));
			model.setResStorePath(element.getAttribute("resStorePath"));
			if (element.hasAttribute("cameraBackground")) {
				model.setCameraBackground(element.getAttribute("cameraBackground"));
			}
			if (element.hasAttribute("movemode")) {
				model.setMovemode(element.getAttribute("movemode"));
			}
			action = model;
		} else if ("DE_ACTION_3D_COMMON_MODEL".equals(type)) {
			CommonModel3D model = new CommonModel3D();
			model.setModelID(element.getAttribute("modelID"));
			model.setMarkerID(markerID);
			model.setResStoreID(element.getAttribute("resStoreID"));
			model.setResStoreType(intAttr(element, "resStoreType", 1));
			model.setResStorePath(element.getAttribute("resStorePath"));
			model.setCaption(element.getAttribute("caption"));
			if (element.hasAttribute("exhibitionStyle")) {
				model.setExhibitionStyle(element.getAttribute("exhibitionStyle"));
			}
			action = model;
		} else if ("DE_ACTION_WEBSITE".equals(type)) {
			Website website = new Website();
			website.setLink(element.getAttribute("link"));
			website.setLinkSource(element.getAttribute("linkSource"));
			action = website;
		} else if ("DE_ACTION_360_SCENE_IMAGE".equals(type)) {
			SceneImage scene = new SceneImage();
			scene.setImageID(element.getAttribute("imageID"));
			scene.setAudioID(element.getAttribute("audioID"));
			scene.setActionID(element.getAttribute("actionID"));
			action = scene;
		} else if ("DE_ACTION_GAME".equals(type)) {
			Game game = new Game();
			game.setGameID(element.getAttribute("gameID"));
			game.setShowStyle(element.getAttribute("showStyle"));
			game.setLinkedResources(element.getAttribute("linkedResources"));
			game.setMarkerID(markerID);
			action = game;
		} else {
			Log.w(TAG, "unknown action type: " + type);
			return null;
		}
		action.setActionType(type);
		action.setID(element.getAttribute("id"));
		action.setContext(mContext);
		return action;
	}

	// ------------------------------------------------------------------ DOM helpers

	private static Element child(Element parent, String name) {
		ArrayList<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Direct children with that tag, in document order; empty for a null parent.
	 */
	private static ArrayList<Element> children(Element parent, String name) {
		ArrayList<Element> list = new ArrayList<Element>();
		if (parent == null) {
			return list;
		}
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
				list.add((Element) node);
			}
		}
		return list;
	}

	private static int intAttr(Element element, String name, int defaultValue) {
		try {
			return Integer.parseInt(element.getAttribute(name).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static float floatAttr(Element element, String name, float defaultValue) {
		try {
			return Float.parseFloat(element.getAttribute(name).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
