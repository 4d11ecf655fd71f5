/*
 * Binds a list of letter entries to RecyclerView rows in a chat-style layout. Each entry's first
 * reply item and its received/sent flag choose one of eight view types, which in turn choose a
 * layout and holder. On bind, the holder gets a relative time, an avatar for sent rows, an unread
 * dot and type-specific content: linkified text, local or remote images scaled so the shorter side
 * is 100dp, cards for one to three books, or a single media card. The adapter is also the click
 * listener for bubbles and cards, and the data those clicks need travels through view tags written
 * during binding. A shared timestamp drops link, book and media taps that come within 800 ms of
 * the last accepted one.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.syviria.collection.ReadingStatsTracker;
import com.syviria.collection.util.AppStorage;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.activity.ExamActivity;
import com.syviria.dreambook.activity.LetterPushContentActivity;
import com.syviria.dreambook.activity.MessagePushContentActivity;
import com.syviria.dreambook.activity.SearchActivity;
import com.syviria.dreambook.model.BaseReplyContent;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookReplyContent;
import com.syviria.dreambook.model.ImageReplyContent;
import com.syviria.dreambook.model.LetterContent;
import com.syviria.dreambook.model.MessageInfo;
import com.syviria.dreambook.model.MutableMediaReplyContent;
import com.syviria.dreambook.model.MyLink;
import com.syviria.dreambook.model.SingleMediaReplyContent;
import com.syviria.dreambook.model.TextReplyContent;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookDetailLoader;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DensityUtil;
import com.syviria.dreambook.util.StringUtil;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.net.VersionParamUtil;
import com.syviria.dreambook.view.dialog.LetterImageShowDialog;
import com.syviria.dreambook.view.widget.BubbleView;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.syviria.dreambook.view.widget.StarView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LetterAdapter2，信件界面列表适配器
 */
public class LetterAdapter2 extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * Index, within the image-only URL list, of the image that was tapped. getImageUrls writes it
     * and showImageDialog reads it straight afterwards, so those two calls must stay in that
     * order.
     */
    private int imagePosition = 0;
    private List<LetterContent> letters;
    private Context context;
    /**
     * Static, so it is shared by every adapter instance. A long-press on a text bubble sets it to
     * true, and the next LinkSpan click clears it without navigating. This drops the span click
     * that can follow the same touch.
     */
    private static boolean suppressClick = false;
    /**
     * Session values are read once in the constructor and are not refreshed. openMessageUrl uses
     * them to sign URLs, and the media click branch uses userId for stats.
     */
    private DatabaseHelper accountInfo;
    private int userId = 0;
    private String sessionKey;
    private int channelId = 0;
    private String signKey;

    /**
     * Shared by LinkSpan.onClick and the card branches of onClick. Any of those clicks within 800
     * ms of the last accepted one returns without doing anything.
     */
    private long lastClickTime = 0;

    /**
     * These two values are used only to size the placeholder bitmap: side = 100dp in pixels ×
     * cellSize / sizeDivisor.
     */
    private int cellSize;
    private int sizeDivisor;

    /**
     * Shown by Picasso in image bubbles while a remote image loads.
     */
    private Drawable placeholderDrawable;

    /**
     * View type codes. LEFT types are received messages and RIGHT types are sent ones, as chosen
     * by getItemViewType. The values must stay distinct because createHolder and bindHolder switch
     * on them.
     */
    private static final int TEXT_LEFT = 0;
    private static final int TEXT_LEFT_LINK = 1;
    private static final int IMAGE_LEFT = 2;
    private static final int BOOK_LEFT = 3;
    private static final int SINGLE_LEFT = 4;
    private static final int MUTABLE_LEFT = 5;

    private static final int TEXT_RIGHT = 6;
    private static final int IMAGE_RIGHT = 7;

    public LetterAdapter2(Context c, List<LetterContent> letters, int sizeDivisor, int cellSize) {
        this.context = c;
        this.letters = letters;

        this.sizeDivisor = sizeDivisor;
        this.cellSize = cellSize;

        // Reads the logged-in user's id, name and account type from the local database. These
        // become the userId, sessionKey and channelId used when signing URLs.
        accountInfo = DatabaseHelper.getInstance(c);
        userId = accountInfo.findLoginUserId();
        sessionKey = accountInfo.findLoginUserName();
        channelId = accountInfo.findLoginUserAccountType();
        // The device id stored for this user is kept as signKey for ServiceHub.encodeParams.
        signKey = UserDeviceDao.getInstance().getDeviceId(c, String.valueOf(userId));

        // The cast requires the context to be a LetterPushContentActivity; any other context
        // throws ClassCastException. The window's display metrics give the Resources object the
        // screen density, so the placeholder drawable is sized for this screen.
        DisplayMetrics dm = new DisplayMetrics();
        ((LetterPushContentActivity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        Resources res = new Resources(context.getAssets(), dm, null);

        // This must run after cellSize and sizeDivisor are assigned, because
        // createPlaceholderBitmap reads both.
        Bitmap placeHolder = createPlaceholderBitmap();
        placeholderDrawable = new BitmapDrawable(res, placeHolder);
    }

    /**
     * Returns str unchanged when its length is at most len. Otherwise it returns the first len
     * characters followed by "...". For example, a 25-character name with len 20 becomes 23
     * characters. A null str throws NullPointerException.
     */
    private String truncate(String str, int len) {
        if (str.length() > len) {
            StringBuilder sb = new StringBuilder();
            sb.append(str.substring(0, len)).append("...");
            return sb.toString();
        } else {
            return str;
        }
    }

    /**
     * A null or empty URL leaves the view untouched. Otherwise Picasso loads the URL through
     * SquareTransform and shows the launcher icon on failure.
     */
    private void loadImage(ImageView imgView, String url) {
        if (!TextUtils.isEmpty(url)) {
            Picasso.with(context).load(url).transform(new SquareTransform()).error(R.drawable.ic_launcher).into(imgView);
        }
    }

    /**
     * Scales the bitmap so its shorter side becomes 100dp, keeping the aspect ratio and without
     * cropping. For a 400×300 source at density 2, 100dp is 200px, so height = 200 and width =
     * 200×400/300 = 266 with integer division.
     */
    public class SquareTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int width = source.getWidth();
            int height = source.getHeight();
            Log.d("image_1", "width" + width + "height" + height);
            int targetWidth;
            int targetHeight;
            if (width > height) {
                targetHeight = DensityUtil.dip2px(LetterAdapter2.this.context, 100.0f);
                targetWidth = (targetHeight * width) / height;
            } else {
                targetWidth = DensityUtil.dip2px(LetterAdapter2.this.context, 100.0f);
                targetHeight = (targetWidth * height) / width;
            }

            // The last argument, false, turns off bilinear filtering, which makes scaling cheaper
            // but rougher.
            Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);

            // Picasso's Transformation contract requires recycling the input whenever a different
            // bitmap is returned.
            if (result != source) {
                // Same bitmap is returned if sizes are the same
                source.recycle();
            }
            return result != null ? result : source;
        }

        @Override
        public String key() {
            // Picasso adds this key to its cache key. A constant key means every instance shares
            // cache entries, which fits because the output depends only on density.
            return "square()";
        }
    }

    /**
     * Convenience overload that always appends session parameters to URLs that have a query
     * string.
     */
    private void openMessageUrl(String url, View view) {
        openMessageUrl(url, view, true);
    }

    /**
     * Builds the launch intent for MessagePushContentActivity and does nothing for a null or empty
     * URL. Optional extras come from tags on the clicked view; SINGLE_LEFT binding sets those tags
     * on the media container.
     */
    private void openMessageUrl(String url, View view, boolean appendSession) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(context, MessagePushContentActivity.class);
            intent.putExtra("comfrom", 0);
            intent.putExtra("mCurrentPage", 4);
            intent.putExtra("mTitleName", context.getString(R.string.xiao_meng_message));
            String topicName = (String) view.getTag(R.id.topicName);
            if (topicName != null) {
                intent.putExtra("topicName", topicName);
            }
            Integer externalId = (Integer) view.getTag(R.id.external_id);
            if (externalId != null) {
                intent.putExtra("externalId", externalId.intValue());
            }
            String typeNotice = (String) view.getTag(R.id.external_type);
            if (typeNotice != null) {
                intent.putExtra("typeNotice", typeNotice);
            }
            Integer iscancomment = (Integer) view.getTag(R.id.iscancomment);
            if (externalId != null) {
                intent.putExtra("isCanComment", iscancomment.intValue());
            }
            // For URLs containing "toNotiWeb", the text after the first "para=" is decrypted by
            // CryptoUtil and passed as the message id. Such URLs must contain "para=", or the
            // index access throws. All other URLs get "-1".
            if (url.contains("toNotiWeb")) {
                String param = url.split("para=")[1];
                String msgId = CryptoUtil.decrypt(param);
                intent.putExtra("mMsgId", msgId);
            } else {
                intent.putExtra("mMsgId", "-1");
            }
            if (!url.contains("http://") && !url.contains("https:") && !url.contains("ftp:")) {
                url = "http://" + url;
            }

            // Session parameters are added only when the URL already has a query string.
            // ServiceHub encodes them, then "&user_id=" is joined onto that existing query.
            if (appendSession && url.contains("?")) {
                url = ServiceHub.getInstance().encodeParams(url, userId, signKey, channelId, sessionKey);
                url = url + "&user_id=" + userId;
            }
            // Version parameters are appended to every URL, after the session step, so they sit at
            // the end.
            url = VersionParamUtil.appendVersionParams(context, url);

            intent.putExtra("MessageUrl", url);
            // Share data exists only inside a single-media card. The cover's tag holds the cover
            // URL written in bindHolder, and the description text becomes the share title.
            if (view != null) {
                View mediaCover = view.findViewById(R.id.iv_media_cover);
                TextView mediaDesc = (TextView) view.findViewById(R.id.tv_media_desc);
                if (mediaCover != null) {
                    String shareBitmapUrl = (String) mediaCover.getTag();
                    intent.putExtra("shareBitmapUrl", shareBitmapUrl);
                }
                if (mediaDesc != null) {
                    String shareTitle = mediaDesc.getText().toString();
                    intent.putExtra("shareTitle", shareTitle);
                }

                // LinkSpan sets this tag to true for web links just before calling here, so those
                // pages open with externalWeb = true.
                Boolean external = (Boolean) view.getTag(R.id.external);
                if (external != null) {
                    intent.putExtra("externalWeb", external);
                }
            }
            context.startActivity(intent);
        }
    }

    /**
     * A clickable span for one link inside a text bubble. Type 0 opens a web page through
     * openMessageUrl. Type 1 looks up a book by its id and opens its detail screen.
     */
    class LinkSpan extends ClickableSpan {
        private int linkType; // 0:web 1:book
        private String linkContent;
        private boolean appendSession = true;

        public LinkSpan(int type, String content) {
            linkType = type;
            linkContent = content;
        }

        /**
         * setLinkedText passes isComMsg here. Links from marked-up received text therefore get
         * session parameters, and plain URLs found by the regex do not.
         */
        public LinkSpan(int type, String content, boolean appendSession) {
            this(type, content);
            this.appendSession = appendSession;
        }

        @Override
        public void onClick(View widget) {
            // Debounce shared with the card clicks in onClick: a second tap within 800 ms is
            // ignored, and only accepted taps move the timestamp.
            if (System.currentTimeMillis() - lastClickTime < 800) {
                return;
            }
            lastClickTime = System.currentTimeMillis();

            if (!suppressClick) {
                if (linkType == 0) {
                    // Blank web targets are ignored.
                    if (linkContent != null && !"".equals(linkContent.trim())) {
                        // The tag stays on the TextView after the click, so later calls that read
                        // it from this view also see true.
                        widget.setTag(R.id.external, true);
                        openMessageUrl(linkContent, widget, appendSession);
                    }
                } else if (linkType == 1) {
                    // The lookup is asynchronous. BookDetailActivity starts only if it succeeds
                    // with a non-null book, and a failure is silently ignored. Source type 15 is
                    // sent as the download source.
                    BookDetailLoader.fetchBookDetail(linkContent, new BookDetailLoader.BookDetailCallback() {

                        @Override
                        public void onDetailSuccess(Book book) {
                            if (book != null) {
                                Intent intent = new Intent(context, BookDetailActivity.class);
                                intent.putExtra("bookGUID", book.getGUID());
                                intent.putExtra("download_source_type", 15);
                                context.startActivity(intent);
                            }
                        }

                        @Override
                        public void onDetailFailed(VolleyError volleyError) {

                        }
                    }, false);
                }
            } else {
                // Consumes the flag that a text long-press set. Exactly one click after each
                // long-press is swallowed.
                suppressClick = false;
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // 链接文字显示为蓝色
            super.updateDrawState(ds);
            // Calling super first keeps the default link styling, such as the underline, and only
            // the colour is replaced.
            ds.setColor(Color.BLUE);
        }
    }

    /**
     * Walks every letter and collects the URL of each one whose first reply has type "image", in
     * list order. It also records where the letter at position falls in that list. For letters
     * [text, image A, text, image B] and position 3, the result is [A, B] and imagePosition is 1.
     * The URLs are joined with commas and split again. When the last letter is not an image, the
     * trailing comma yields only trailing empty strings, which split drops.
     */
    private String[] getImageUrls(int position) {
        StringBuilder sb = new StringBuilder();
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < letters.size(); i++) {
            // Each letter must have at least one reply item, or get(0) throws.
            BaseReplyContent reply = (BaseReplyContent) letters.get(i).getReplyContent().get(0);
            if (reply.getmMessageType().equals("image")) {
                ImageReplyContent image = (ImageReplyContent) reply;
                String url = image.getmMessageContent();
                if (i != letters.size() - 1) {
                    sb.append(url + ",");
                } else {
                    sb.append(url);
                }
                if (position == i) {
                    imagePosition = list.size();
                }
                list.add(url);
            }
        }
        return sb.toString().split(",");
    }

    /**
     * Creates a blank, fully transparent square bitmap. For example, 100dp = 300px at density 3,
     * cellSize 2 and sizeDivisor 3 give a side of 300×2/3 = 200px. A sizeDivisor of 0 throws
     * ArithmeticException.
     */
    private Bitmap createPlaceholderBitmap() {
        int baseWidth = DensityUtil.dip2px(context, 100.0f) * cellSize;
        int width = baseWidth / sizeDivisor;
        int height = baseWidth / sizeDivisor;
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Decodes a local image file synchronously and scales it so its shorter side is 100dp, using
     * the same rule as SquareTransform. It returns null when the file is missing or cannot be
     * decoded.
     */
    public Bitmap decodeScaledBitmap(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions into outWidth and outHeight, without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeFile(path, options);

        int originWidth = options.outWidth;
        int originHeight = options.outHeight;

        options.inJustDecodeBounds = false;
        WeakReference<Bitmap> bitmap = new WeakReference<Bitmap>(BitmapFactory.decodeFile(path, options));

        if (bitmap == null || bitmap.get() == null)
            return null;
        // The target size equals the decoded size here, so this call can return the same bitmap.
        Bitmap bit = Bitmap.createScaledBitmap(bitmap.get(), originWidth, originHeight, true);

        int width = originWidth;
        int height = originHeight;
        Bitmap result = null;
        // For a 1200×800 file at density 3: height = 300 and width = 1200×300/800 = 450.
        if (width > height) {
            height = DensityUtil.dip2px(context, 100.0f);
            width = (originWidth * height) / originHeight;
        } else {
            width = DensityUtil.dip2px(context, 100.0f);
            height = (originHeight * width) / originWidth;
        }

        result = Bitmap.createScaledBitmap(bit, width, height, false);

        // Frees the intermediate bitmap only when the scale produced a new one, so the returned
        // bitmap is never recycled.
        if (result != bit) {
            // Same bitmap is returned if sizes are the same
            bit.recycle();
        }
        return result;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Maps a view type to a layout and holder class. Each holder class must match the cast
     * bindHolder applies for that type. TEXT_LEFT_LINK reuses the left text layout, MUTABLE_LEFT
     * gets a plain BaseHolder, and unknown types fall back to a left text row.
     */
    public BaseHolder createHolder(ViewGroup parent, int type) {
        BaseHolder holder = null;

        switch (type) {
            case TEXT_LEFT:
                View leftTextContent = LayoutInflater.from(context).inflate(R.layout.activity_letter_item_left_text, parent, false);
                holder = new TextHolder(leftTextContent);
                break;
            case TEXT_LEFT_LINK:
                View linkTextContent = LayoutInflater.from(context).inflate(R.layout.activity_letter_item_left_text, parent, false);
                holder = new TextHolder(linkTextContent);
                break;
            case IMAGE_LEFT:
                View leftImageContent = LayoutInflater.from(context).inflate(R.layout.activity_letter_item_left_image, parent, false);
                holder = new ImageHolder(leftImageContent);
                break;
            case BOOK_LEFT:
                View leftBookContent = LayoutInflater.from(context).inflate(R.layout.activity_letter_item_left_book, parent, false);
                holder = new BookHolder(leftBookContent);
                break;
            case SINGLE_LEFT:
                View leftSingleMediaContent = LayoutInflater.from(context).inflate(R.layout.activity_letter_item_left_single_media, parent, false);
                holder = new SingleMediaHolder(leftSingleMediaContent);
                break;
            case MUTABLE_LEFT:
                View leftMutableMediaContent = LayoutInflater.from(context).inflate(R.layout.activity_letter_item_left_mutable_media, parent, false);
                holder = new BaseHolder(leftMutableMediaContent);
                break;
            case TEXT_RIGHT:
                View rightTextContent = LayoutInflater.from(context).inflate(R.layout.activity_letter_item_right_text, parent, false);
                holder = new TextHolder(rightTextContent);
                break;
            case IMAGE_RIGHT:
                View rightImageContent = LayoutInflater.from(context).inflate(R.layout.activity_letter_item_right_image, parent, false);
                holder = new ImageHolder(rightImageContent);
                break;
            default:
                View def = LayoutInflater.from(context).inflate(R.layout.activity_letter_item_left_text, parent, false);
                holder = new TextHolder(def);
        }
        return holder;
    }

    /**
     * The view's tag must be the adapter position as an Integer, which bindHolder sets on image
     * bubbles. The position is converted into an index within the images only. The dialog receives
     * all image URLs, the start index, the tap point and the bitmap size through its arguments.
     */
    public void showImageDialog(View view, int startX, int startY, int targetWidth, int targetHeight) {
        String[] imageUrls = getImageUrls((Integer) view.getTag());
        LetterImageShowDialog dialog = new LetterImageShowDialog();
        Bundle args = new Bundle();
        args.putStringArray("urls", imageUrls);
        args.putInt("initPosition", imagePosition);
        args.putInt("targetX", startX);
        args.putInt("targetY", startY);
        args.putInt("width", targetWidth);
        args.putInt("height", targetHeight);
        dialog.setArguments(args);
        // Shown with the activity's framework FragmentManager, which is another reason the context
        // must be a LetterPushContentActivity.
        dialog.show(((LetterPushContentActivity) context).getFragmentManager(), "imageDialog");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseHolder) holder, position);
    }

    /**
     * Fills one row. Shared parts (time, avatar, unread dot) are set first, then the type-specific
     * views. Every branch reads only the first reply item, and the cast it applies must match the
     * type getItemViewType derived from that same item.
     */
    public void bindHolder(final BaseHolder holder, final int position) {
        LetterContent content = letters.get(position);
        final int type = this.getItemViewType(position);

        if (content != null) {


            String sendTime = content.getReplyTime();
            if (!TextUtils.isEmpty(sendTime)) {
                try {
                    // If the time cannot be parsed, the stack trace is printed and the raw string
                    // is shown unchanged.
                    sendTime = AppUtil.getInstance().formatRelativeTimeString(sendTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            holder.sendTimeView.setText(sendTime);

            // Only sent rows load an avatar: 90×90 px, centred inside, with the default user image
            // as both placeholder and error image.
            if (type == TEXT_RIGHT || type == IMAGE_RIGHT) {
                String headUrl = content.getReplierIcon();
                if (!TextUtils.isEmpty(headUrl)) {
                    Picasso.with(context).load(headUrl).resize(90, 90).placeholder(R.drawable.message_user_default).error(R.drawable.message_user_default)
                            .centerInside().into(holder.headView);
                }
            }

            // Not every layout has the dot, hence the null check. A read status of 1 shows it and
            // any other value hides it; INVISIBLE keeps its space in the layout.
            if (holder.redDotView != null) {
                if (content.getReadStatus() == 1) {
                    holder.redDotView.setVisibility(View.VISIBLE);
                } else {
                    holder.redDotView.setVisibility(View.INVISIBLE);
                }
            }

            switch (type) {
                case TEXT_LEFT:
                case TEXT_RIGHT:
                    TextHolder textHolder = (TextHolder) holder;
                    TextReplyContent textContent = (TextReplyContent) content.getReplyContent().get(0);
                    String messageTxt = textContent.getmMessageContent();
                    // Matches an optional scheme or "www", then a lazy run of characters that are
                    // neither CJK ideographs (U+4E00 to U+9FA5) nor whitespace. After that come a
                    // dot, one of com, net, cn, me, tw or fr, and the rest of that run. Here only
                    // the presence of a match is checked.
                    String regex = "(http://|ftp://|https://|www){0,1}[^\u4e00-\u9fa5\\s]*?\\.(com|net|cn|me|tw|fr)[^\u4e00-\u9fa5\\s]*";
                    Pattern p = Pattern.compile(regex);
                    Matcher m = p.matcher(messageTxt);
                    boolean linked = m.find();
                    // Only sent text is linkified here. For sent rows isComMsg is false, so
                    // setLinkedText uses the regex branch. Received plain text is always shown
                    // as-is.
                    if (linked && type == TEXT_RIGHT) {
                        Boolean isComMsg = content.getIsComMsg();
                        setLinkedText(messageTxt, textHolder.contentView, isComMsg);
                    } else {
                        textHolder.contentView.setText(messageTxt);
                    }
                    break;
                // Received link text always goes through the marker parser, because isComMsg is
                // true for every left type.
                case TEXT_LEFT_LINK:
                    TextReplyContent linkReply = (TextReplyContent) content.getReplyContent().get(0);
                    TextHolder linkHolder = (TextHolder) holder;
                    String text = linkReply.getmMessageContent();
                    Boolean isComMsg = content.getIsComMsg();
                    setLinkedText(text, linkHolder.contentView, isComMsg);
                    break;
                case IMAGE_LEFT:
                    ImageReplyContent leftImageReply = (ImageReplyContent) content.getReplyContent().get(0);
                    String leftImagePath = leftImageReply.getmMessageContent();
                    ImageHolder leftImageHolder = (ImageHolder) holder;
                    // The position tag lets showImageDialog find this image among all images in
                    // the list.
                    leftImageHolder.bubbleView.setTag(position);
                    if (!TextUtils.isEmpty(leftImagePath)) {
                        // Any path without "http:" or "https:" is treated as a local file and
                        // decoded synchronously on this thread.
                        if (!leftImagePath.contains("http:") && !leftImagePath.contains("https:")) {
                            Bitmap bit = decodeScaledBitmap(leftImagePath);
                            if (bit != null) {
                                leftImageHolder.bubbleView.setImageBitmap(bit);
                            }
                        } else {
                            Picasso.with(context).load(leftImagePath + ((getItemViewType(position) == IMAGE_RIGHT) ? "-scale.w.200" : "")).placeholder(placeholderDrawable)
                                    .transform(new SquareTransform()).into(leftImageHolder.bubbleView);
                        }
                        // The overlay shows only while progress is below 100 and the bubble holds
                        // a drawable. For example, progress 40 shows "40%". A local file that
                        // fails to decode leaves no drawable, so it gets no overlay.
                        if (content.getProgress() < 100 && leftImageHolder.bubbleView.getDrawable() != null) {
                            leftImageHolder.loadingView.setVisibility(View.VISIBLE);
                            leftImageHolder.progressView.setVisibility(View.VISIBLE);
                            leftImageHolder.progressView.setText(content.getProgress() + "%");
                            leftImageHolder.bubbleView.setmLoading(true);
                        } else {
                            leftImageHolder.loadingView.setVisibility(View.GONE);
                            leftImageHolder.progressView.setVisibility(View.GONE);
                            leftImageHolder.bubbleView.setmLoading(false);
                        }

                        // The adapter's onClick handles the tap and opens the image dialog.
                        leftImageHolder.bubbleView.setOnClickListener(this);
                    }
                    break;
                case IMAGE_RIGHT:
                    ImageReplyContent imageContent = (ImageReplyContent) content.getReplyContent().get(0);
                    String url = imageContent.getmMessageContent();
                    ImageHolder rightImageHolder = (ImageHolder) holder;
                    rightImageHolder.bubbleView.setTag(position);
                    if (!TextUtils.isEmpty(url)) {
                        // The check here is reversed compared with the left branch, but the result
                        // is the same: URLs with a scheme load remotely and anything else is read
                        // as a file.
                        if (url.contains("http:") || url.contains("https:")) {
                            // The type is always IMAGE_RIGHT in this branch, so the fixed suffix
                            // is always appended to remote URLs.
                            Picasso.with(context).load(url + ((getItemViewType(position) == IMAGE_RIGHT) ? "-scale.w.200" : ""))
                                    .placeholder(placeholderDrawable).transform(new SquareTransform()).into(rightImageHolder.bubbleView);
                        } else {
                            Bitmap bit = decodeScaledBitmap(url);
                            if (bit != null) {
                                rightImageHolder.bubbleView.setImageBitmap(bit);
                            }
                        }
                        if (content.getProgress() < 100 && rightImageHolder.bubbleView.getDrawable() != null) {
                            rightImageHolder.loadingView.setVisibility(View.VISIBLE);
                            rightImageHolder.progressView.setVisibility(View.VISIBLE);
                            rightImageHolder.progressView.setText(content.getProgress() + "%");
                            rightImageHolder.bubbleView.setmLoading(true);
                        } else {
                            rightImageHolder.loadingView.setVisibility(View.GONE);
                            rightImageHolder.progressView.setVisibility(View.GONE);
                            rightImageHolder.bubbleView.setmLoading(false);
                        }
                        rightImageHolder.bubbleView.setOnClickListener(this);
                    }
                    break;
                case BOOK_LEFT:
                    BookReplyContent bookReply = (BookReplyContent) content.getReplyContent().get(0);
                    BookHolder bookHoler = (BookHolder) holder;

                    // Descriptions longer than 140 characters are cut and followed by "...".
                    bookHoler.descView.setText(truncate(bookReply.getmMessageContent(), 140));
                    List<MessageInfo> books = bookReply.getmMessageInfo();
                    // Only 1, 2 or 3 books have a branch. Any other count changes none of the card
                    // views.
                    int bookCount = books.size();
                    if (bookCount == 1) {
                        bookHoler.bookOneLayout.setVisibility(View.VISIBLE);
                        bookHoler.bookTwoLayout.setVisibility(View.GONE);
                        bookHoler.bookThreeLayout.setVisibility(View.GONE);
                        bookHoler.detailsLayout.setVisibility(View.GONE);
                        bookHoler.nameOne.setText(truncate(books.get(0).getmDescription(), 20));
                        // The stored grade is halved for the star view, so a grade of 7 shows 3.5
                        // stars.
                        bookHoler.starOne.setGrade(context, books.get(0).getmStarGrade() / 2.0F);

                        loadImage(bookHoler.coverOne, books.get(0).getmImageUrl());
                        bookHoler.bookOneLayout.setOnClickListener(this);
                        // The tag holds the book's click content. onClick later sends it to
                        // BookDetailLoader as the book id.
                        bookHoler.bookOneLayout.setTag(books.get(0).getmImageClickContent());

                    } else if (bookCount == 2) {
                        bookHoler.bookOneLayout.setVisibility(View.VISIBLE);
                        bookHoler.bookTwoLayout.setVisibility(View.VISIBLE);
                        bookHoler.bookThreeLayout.setVisibility(View.GONE);
                        // The "details" row appears only for two or three books. Its tag is the
                        // message keyword, which onClick sends to SearchActivity.
                        bookHoler.detailsLayout.setVisibility(View.VISIBLE);

                        bookHoler.nameOne.setText(truncate(books.get(0).getmDescription(), 20));
                        bookHoler.starOne.setGrade(context, books.get(0).getmStarGrade() / 2.0F);
                        bookHoler.nameTwo.setText(truncate(books.get(1).getmDescription(), 20));
                        bookHoler.starTwo.setGrade(context, books.get(1).getmStarGrade() / 2.0F);

                        loadImage(bookHoler.coverOne, books.get(0).getmImageUrl());
                        loadImage(bookHoler.coverTwo, books.get(1).getmImageUrl());

                        bookHoler.bookOneLayout.setOnClickListener(this);
                        bookHoler.bookTwoLayout.setOnClickListener(this);
                        bookHoler.detailsLayout.setOnClickListener(this);
                        bookHoler.detailsLayout.setTag(bookReply.getmMessageKeyword());
                        bookHoler.bookOneLayout.setTag(books.get(0).getmImageClickContent());
                        bookHoler.bookTwoLayout.setTag(books.get(1).getmImageClickContent());
                    } else if (bookCount == 3) {
                        bookHoler.bookOneLayout.setVisibility(View.VISIBLE);
                        bookHoler.bookTwoLayout.setVisibility(View.VISIBLE);
                        bookHoler.bookThreeLayout.setVisibility(View.VISIBLE);
                        bookHoler.detailsLayout.setVisibility(View.VISIBLE);

                        bookHoler.nameOne.setText(truncate(books.get(0).getmDescription(), 20));
                        bookHoler.starOne.setGrade(context, books.get(0).getmStarGrade() / 2.0F);
                        bookHoler.nameTwo.setText(truncate(books.get(1).getmDescription(), 20));
                        bookHoler.starTwo.setGrade(context, books.get(1).getmStarGrade() / 2.0F);
                        bookHoler.nameThree.setText(truncate(books.get(2).getmDescription(), 20));
                        bookHoler.starThree.setGrade(context, books.get(2).getmStarGrade() / 2.0F);

                        loadImage(bookHoler.coverOne, books.get(0).getmImageUrl());
                        loadImage(bookHoler.coverTwo, books.get(1).getmImageUrl());
                        loadImage(bookHoler.coverThree, books.get(2).getmImageUrl());

                        bookHoler.bookOneLayout.setOnClickListener(this);
                        bookHoler.bookTwoLayout.setOnClickListener(this);
                        bookHoler.bookThreeLayout.setOnClickListener(this);

                        bookHoler.bookOneLayout.setTag(books.get(0).getmImageClickContent());
                        bookHoler.bookTwoLayout.setTag(books.get(1).getmImageClickContent());
                        bookHoler.bookThreeLayout.setTag(books.get(2).getmImageClickContent());

                        // Only the three-book case also makes the description itself open the
                        // keyword search.
                        bookHoler.descView.setOnClickListener(this);
                        bookHoler.detailsLayout.setOnClickListener(this);
                        bookHoler.descView.setTag(bookReply.getmMessageKeyword());
                        bookHoler.detailsLayout.setTag(bookReply.getmMessageKeyword());
                    }
                    break;
                case SINGLE_LEFT:
                    SingleMediaReplyContent mediaReply = (SingleMediaReplyContent) content.getReplyContent().get(0);
                    SingleMediaHolder singleHolder = (SingleMediaHolder) holder;
                    singleHolder.descView.setText(mediaReply.getmImageExplanation());
                    loadImage(singleHolder.coverView, mediaReply.getmMessageContent());
                    // The cover URL tag is read back in openMessageUrl as the share image URL.
                    singleHolder.coverView.setTag(mediaReply.getmMessageContent());
                    singleHolder.container.setOnClickListener(this);
                    // The default tag is the URL that a click on the card opens. The keyed tags
                    // below are read by openMessageUrl and by the single-media branch of onClick.
                    singleHolder.container.setTag(mediaReply.getmImageClickContent());
                    // This must be an Integer, because onClick unboxes it into an int and
                    // openMessageUrl casts it.
                    singleHolder.container.setTag(R.id.external_id, content.getMessageID());
                    singleHolder.container.setTag(R.id.external_name, "");
                    singleHolder.container.setTag(R.id.external_type, ((BaseReplyContent) content.getReplyContent().get(0)).getmMessageType());
                    singleHolder.container.setTag(R.id.iscancomment, content.getCanComment());
                    singleHolder.container.setTag(R.id.topicName, content.getTopicName());
                    singleHolder.container.setTag(R.id.imageClickType, content.getImageClickType());
                    singleHolder.container.setTag(R.id.imageClickContent, content.getImageClickContent());
                    break;
                case MUTABLE_LEFT:
                    MutableMediaReplyContent mutableReply = (MutableMediaReplyContent) content.getReplyContent().get(0);
                    break;
            }
        }
    }

    /**
     * Builds a spannable with clickable links, in one of two modes. With isComMsg true, the text
     * uses link markers and only their parts are shown. Otherwise the text is shown whole, and
     * every regex match becomes a web link.
     */
    private void setLinkedText(String messageTxt, TextView contentTextView, Boolean isComMsg) {
        Matcher m;
        List<MyLink> links = new ArrayList<MyLink>();
        String displayText = "";
        // 解析 [LINK-S]...[LINK-E] 标记的链接
        if (isComMsg) {
            String regex2 = "\\[LINK-S\\]|\\[LINK-E\\]";
            // Segments between LINK markers that contain [TEXT-S] are links; all other segments
            // are kept as plain text. For example, "Hi
            // [LINK-S][TEXT-S]Go[TEXT-E][TYPE-S]book[TYPE-E][FUN-S]42[FUN-E][LINK-E]!" shows as
            // "Hi Go!". It has one book link over characters 3 to 5, with target "42".
            String[] alllinks = messageTxt.split(regex2);
            for (int j = 0; j < alllinks.length; j++) {
                if (alllinks[j].contains("[TEXT-S]")) {
                    String txt = "";
                    String type = "";
                    String content = "";
                    String[] split = alllinks[j].split("\\[TEXT-S\\]|\\[TEXT-E\\]");
                    if (split.length >= 2) {
                        txt = split[1];
                    }
                    String[] split1 = alllinks[j].split("\\[TYPE-S\\]|\\[TYPE-E\\]");
                    if (split1.length >= 2) {
                        type = split1[1];
                    } else {
                        // When the type markers are missing, the link defaults to "web". Missing
                        // text or target markers leave an empty string.
                        type = "web";
                    }
                    String[] split2 = alllinks[j].split("\\[FUN-S\\]|\\[FUN-E\\]");
                    if (split2.length >= 2) {
                        content = split2[1];
                    }
                    // The start offset is the length of the text built so far, so spans line up
                    // with the displayed string rather than with the raw markup.
                    MyLink linkTemp = new MyLink(txt, type, content, displayText.length());
                    links.add(linkTemp);
                    displayText = displayText + txt;
                } else {
                    displayText = displayText + alllinks[j];
                }
            }
        } else {
            displayText = messageTxt;
            String regex = "(http://|ftp://|https://|www){0,1}[^\u4e00-\u9fa5\\s]*?\\.(com|net|cn|me|tw|fr)[^\u4e00-\u9fa5\\s]*";
            Pattern p = Pattern.compile(regex);
            m = p.matcher(displayText);
            while (m.find()) {
                // Each match is both the visible text and the target, starting at the match's own
                // offset.
                MyLink link = new MyLink(m.group(0), "web", m.group(0), m.start());
                links.add(link);
            }
        }
        SpannableString spannable = new SpannableString(displayText);
        for (int i = 0; i < links.size(); i++) {
            final MyLink link = links.get(i);
            // Only "web" and "book" get spans. Links of any other type still show their text, but
            // it is not clickable.
            if (link.getType().equals("web")) {
                LinkSpan span = new LinkSpan(0, link.getContent(), isComMsg);
                spannable.setSpan(span, link.getStartPosition(), link.getStartPosition() + link.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (link.getType().equals("book")) {
                LinkSpan span = new LinkSpan(1, link.getContent());
                spannable.setSpan(span, link.getStartPosition(), link.getStartPosition() + link.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        contentTextView.setText(spannable);
        // Without LinkMovementMethod, ClickableSpan never receives taps.
        contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return letters == null ? 0 : letters.size();
    }

    /**
     * Writes the static flag, so the change affects every adapter instance.
     */
    public void setSuppressClick(boolean value) {
        suppressClick = value;
    }

    @Override
    public int getItemViewType(int position) {
        // Each letter must have at least one reply item, because only the first one decides the
        // row type.
        LetterContent content = letters.get(position);

        boolean isReceive = content.getIsComMsg();
        String bodyType = ((BaseReplyContent) content.getReplyContent().get(0)).getmMessageType();

        // Received messages can take any of the six left types, and unknown types fall back to
        // plain left text. Sent messages have only text and image types; anything else, including
        // "linkText", becomes right text.
        if (isReceive) {
            if ("text".equals(bodyType)) {
                return TEXT_LEFT;
            } else if ("linkText".equals(bodyType)) {
                return TEXT_LEFT_LINK;
            } else if ("image".equals(bodyType)) {
                return IMAGE_LEFT;
            } else if ("book".equals(bodyType)) {
                return BOOK_LEFT;
            } else if ("singleMedia".equals(bodyType)) {
                return SINGLE_LEFT;
            } else if ("mutableMedia".equals(bodyType)) {
                return MUTABLE_LEFT;
            } else {
                return TEXT_LEFT;
            }
        } else {
            if ("text".equals(bodyType)) {
                return TEXT_RIGHT;
            } else if ("image".equals(bodyType)) {
                return IMAGE_RIGHT;
            } else {
                return TEXT_RIGHT;

            }
        }
    }

    /**
     * Looks up the views that every row layout can share. Any of them can be null when the layout
     * lacks that id. Returning false from the default long-press leaves the event unconsumed.
     */
    static class BaseHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {

        public boolean longPressEnabled = true;
        public TextView sendTimeView;
        public CircleImageView headView;
        public ImageView redDotView;

        public BaseHolder(View view) {
            super(view);
            sendTimeView = (TextView) view.findViewById(R.id.tv_sendtime);
            headView = (CircleImageView) view.findViewById(R.id.iv_userhead);
            redDotView = (ImageView) view.findViewById(R.id.iv_red_letter);
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }


    }

    static class ImageHolder extends BaseHolder {
        public BubbleView bubbleView;
        public ImageView loadingView;
        public TextView progressView;

        public ImageHolder(View contentView) {
            super(contentView);
            bubbleView = (BubbleView) contentView.findViewById(R.id.iv_chatcontent);
            loadingView = (ImageView) contentView.findViewById(R.id.iv_loading);
            progressView = (TextView) contentView.findViewById(R.id.tv_progress);
            bindListeners();
        }

        private void bindListeners() {

            bubbleView.setOnLongClickListener(this);
        }


        /**
         * A long-press on the image bubble opens the row's context menu. Returning true consumes
         * the event.
         */
        @Override
        public boolean onLongClick(View v) {
            if (v == null)
                return false;
            switch (v.getId()) {
                case R.id.iv_chatcontent:
                    itemView.showContextMenu();
                    break;
            }
            return true;
        }
    }

    static class TextHolder extends BaseHolder {
        public TextView contentView;

        public TextHolder(View view) {
            super(view);
            contentView = (TextView) view.findViewById(R.id.tv_chatcontent);
            bindListeners();
        }

        private void bindListeners() {

            contentView.setOnLongClickListener(this);
        }

        /**
         * Sets the static suppressClick flag before opening the menu. The link span click that may
         * follow the same touch is then swallowed rather than opening a page.
         */
        @Override
        public boolean onLongClick(View v) {
            if (v == null)
                return false;
            switch (v.getId()) {
                case R.id.tv_chatcontent:
                    suppressClick = true;

                    itemView.showContextMenu();
                    break;
            }
            return true;
        }
    }

    static class BookHolder extends BaseHolder {
        public View parentView;
        public TextView descView;
        public RelativeLayout bookOneLayout;
        public ImageView coverOne;
        public TextView nameOne;
        public StarView starOne;
        public RelativeLayout bookTwoLayout;
        public ImageView coverTwo;
        public TextView nameTwo;
        public StarView starTwo;
        public RelativeLayout bookThreeLayout;
        public ImageView coverThree;
        public TextView nameThree;
        public StarView starThree;
        public RelativeLayout detailsLayout;

        public BookHolder(View contentView) {
            super(contentView);
            descView = (TextView) contentView.findViewById(R.id.tv_book_desc);
            parentView = contentView.findViewById(R.id.rl_book_parent);
            bookOneLayout = (RelativeLayout) contentView.findViewById(R.id.rl_book_one);
            coverOne = (ImageView) contentView.findViewById(R.id.iv_book_cover_one);
            nameOne = (TextView) contentView.findViewById(R.id.tv_book_name_one);
            starOne = (StarView) contentView.findViewById(R.id.rb_star_grade_one);
            bookTwoLayout = (RelativeLayout) contentView.findViewById(R.id.rl_book_two);
            coverTwo = (ImageView) contentView.findViewById(R.id.iv_book_cover_two);
            nameTwo = (TextView) contentView.findViewById(R.id.tv_book_name_two);
            starTwo = (StarView) contentView.findViewById(R.id.rb_star_grade_two);
            bookThreeLayout = (RelativeLayout) contentView.findViewById(R.id.rl_book_three);
            coverThree = (ImageView) contentView.findViewById(R.id.iv_book_cover_three);
            nameThree = (TextView) contentView.findViewById(R.id.tv_book_name_three);
            starThree = (StarView) contentView.findViewById(R.id.rb_star_grade_three);
            detailsLayout = (RelativeLayout) contentView.findViewById(R.id.rl_show_details);
            bindListeners();
        }

        /**
         * The five views listed here open the row's context menu on long-press; the details row is
         * not one of them.
         */
        private void bindListeners() {
            descView.setOnLongClickListener(this);
            parentView.setOnLongClickListener(this);
            bookOneLayout.setOnLongClickListener(this);
            bookTwoLayout.setOnLongClickListener(this);
            bookThreeLayout.setOnLongClickListener(this);
        }


        /**
         * Returns true for every non-null view, even for ids the switch does not list.
         */
        @Override
        public boolean onLongClick(View v) {
            if (v == null)
                return false;
            switch (v.getId()) {
                case R.id.tv_book_desc:
                case R.id.rl_book_parent:
                case R.id.rl_book_one:
                case R.id.rl_book_two:
                case R.id.rl_book_three:
                    itemView.showContextMenu();
                    break;
            }
            return true;
        }
    }

    static class SingleMediaHolder extends BaseHolder {
        public ImageView coverView;
        public TextView descView;
        public RelativeLayout detailsView;
        public RelativeLayout container;

        public SingleMediaHolder(View contentView) {
            super(contentView);
            container = (RelativeLayout) contentView.findViewById(R.id.rl_single_media);
            descView = (TextView) contentView.findViewById(R.id.tv_media_desc);
            coverView = (ImageView) contentView.findViewById(R.id.iv_media_cover);
            detailsView = (RelativeLayout) contentView.findViewById(R.id.rl_show_details);
            bindListeners();
        }

        private void bindListeners() {

            container.setOnLongClickListener(this);
        }

        /**
         * Only the container has this listener, so only its id reaches the menu call.
         */
        @Override
        public boolean onLongClick(View v) {
            if (v == null)
                return false;
            switch (v.getId()) {
                case R.id.rl_single_media:
                    itemView.showContextMenu();
                    break;
            }
            return true;
        }
    }

    /**
     * Single click handler for every bubble and card in the list, routed by view id. Each branch's
     * data comes from tags written in bindHolder.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_chatcontent: {
                ImageView imageView = (ImageView) v;
                // The bubble's drawable must be a BitmapDrawable, or the cast throws. Its bitmap
                // size is sent to the dialog.
                Bitmap b = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                int width = b.getWidth();
                int height = b.getHeight();
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                // The tap point is the view's on-screen centre. A 300×200 view at (100, 400) gives
                // (250, 500).
                showImageDialog(v, location[0] + v.getWidth() / 2, location[1] + v.getHeight() / 2, width, height);
            }
            break;
            case R.id.rl_book_one:
            case R.id.rl_book_two:
            case R.id.rl_book_three: {
                // This branch is debounced, unlike image taps, and uses the same timestamp as the
                // link spans.
                if (System.currentTimeMillis() - lastClickTime < 800) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                Object tag = v.getTag();
                final String classId = (String) tag;
                // An empty book id skips the lookup. A successful lookup opens the book detail
                // screen with source type 15, and a failure does nothing.
                if (!StringUtil.isEmpty(classId)) {
                    BookDetailLoader.fetchBookDetail(classId, new BookDetailLoader.BookDetailCallback() {

                        @Override
                        public void onDetailSuccess(Book book) {
                            if (book != null) {
                                Intent intent = new Intent(context, BookDetailActivity.class);
                                intent.putExtra("bookGUID", book.getGUID());
                                intent.putExtra("download_source_type", 15);
                                context.startActivity(intent);
                            }
                        }

                        @Override
                        public void onDetailFailed(VolleyError volleyError) {
                        }
                    }, false);
                }
            }
            break;
            case R.id.tv_book_desc:
            case R.id.rl_show_details: {
                if (System.currentTimeMillis() - lastClickTime < 800) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                Object tag = v.getTag();
                // The tag is the message keyword set at bind time. It is passed as searchKey
                // as-is, even when it is null.
                String classId = (String) tag;
                Intent intent = new Intent(context, SearchActivity.class);
                intent.putExtra("searchKey", classId);
                context.startActivity(intent);
            }
            break;
            case R.id.rl_single_media: {
                if (System.currentTimeMillis() - lastClickTime < 800) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                Object clickTypeTag = v.getTag(R.id.imageClickType);
                Object clickContentTag = v.getTag(R.id.imageClickContent);

                String clickType = clickTypeTag != null ? (String) clickTypeTag : null;
                String clickContent = clickContentTag != null ? (String) clickContentTag : null;
                // "zone" opens BooksActivity and "qa" opens ExamActivity, the latter only after
                // the login and network check passes. Both parse the click content as an int,
                // which throws NumberFormatException when it is not numeric.
                if (!TextUtils.isEmpty(clickType) && "zone".equals(clickType)) {
                    Intent zoneintent = new Intent(context, BooksActivity.class);
                    zoneintent.putExtra("tagId", Integer.parseInt(clickContent));
                    zoneintent.putExtra("message_center_param", "letter");
                    zoneintent.putExtra("download_source_type", 6);
                    context.startActivity(zoneintent);
                } else if (!TextUtils.isEmpty(clickType) && "qa".equals(clickType)) {
                    if (AppUtil.getInstance().checkLoginAndNetwork(context)) {
                        Intent qaIntent = new Intent(context, ExamActivity.class);
                        qaIntent.putExtra("qaId", Integer.parseInt(clickContent));
                        context.startActivity(qaIntent);
                    }
                } else {
                    // Any other click type opens the card's default tag URL. The external_id tag
                    // must be set, because unboxing a null would throw.
                    String url = (String) v.getTag();

                    int externalId = (Integer) v.getTag(R.id.external_id);
                    if (url != null && !"".equals(url.trim())) {
                        // The click is recorded against the message id with the current formatted
                        // time before the page opens. A blank URL records nothing.
                        ReadingStatsTracker.getInstance().recordLink(externalId, 0, 0, userId, "", -1, AppStorage.getInstance().formatTime(System.currentTimeMillis()));
                        openMessageUrl(url, v);
                    }
                }
            }
            break;
        }
    }
}
