package cn.sharesdk.wechat.utils;

/**
 * Stand-in for ShareSDK's WXMediaMessage: a message WeChat hands to the app, with its media object.
 */
public class WXMediaMessage {

    public IMediaObject mediaObject;

    /** Media carried by a message. */
    public interface IMediaObject {
    }
}
