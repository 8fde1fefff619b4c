/*
 * Declares what a conversation screen can ask of its presenter: choosing the chat room, the other
 * user and group mode, loading and paging messages, and sending text, media, GIF and location
 * messages. It also covers retries, read marks, deletion and lookups of members and the block
 * list. Only signatures are given, so call order and threading are left to each implementation.
 */
package com.norrerex.uisdk.conversation.presenter;

import com.norrerex.apisdk.model.Location;
import com.norrerex.apisdk.model.Message;
import com.norrerex.apisdk.network.services.query.MessageQuery;
import com.norrerex.uisdk.spyGlass.mentions.MentionSpan;
import com.giphy.sdk.core.models.Media;

import java.util.List;

import org.json.JSONArray;

public interface ConversationPresenter {

  void setChatRoomId(String chatRoomId);

  void setDestinationUserId(String destinationUserId);

  void setSubscribersOnUserId(String subscribersOnUserId);

  void getChatMessages(String chatRoomId);

  void setIsRedirectedFromPushNotification(boolean viaNotification);

  void checkForBlockList(String userId);

  void getOneToOneChatMembersList(String destinationUserId);

  void setTyping(String typingStatus);

  /**
   * Text, GIF and location messages share this one signature, with the GIF, location and mention
   * spans passed beside the body and type.
   */
  void sendMessage(String messageTextBody, String messageType, Media selectedGif, Location location, List<MentionSpan> mentions);

  /**
   * Unlike the music variant, the photo and video senders return a String to the caller.
   */
  String sendMessageWithPhoto(String path);

  String sendMessageWithVideo(String selectedVideoPath);

  void sendMessageWithMusic(String musicPath);

  /**
   * Takes the offset: the number of messages already loaded, not a page number or message id.
   */
  void loadMoreMessages(int offSet);

  void markLastMessageRead();

  void retryMessageRequest(int messagePosition, Message message);

  void updateSentMessageList(Message message);

  void uploadImageAfterCompression(String messageId, String imagePath, String thumbnailUrl);

  void uploadVideoWithThumbnail(String messageId, String videoPath, String thumbnailUrl);

  void markReceivedMessageRead(Message message);

  void removeCallBack();

  /**
   * Returns a builder instead of sending, so the caller finishes the query. Tagged members arrive
   * here as a JSON array, not as mention spans.
   */
  MessageQuery.Builder updateInstantMessage(String messageBody, String messageType, String mediaUrl, Location location, JSONArray taggedMemberArray);

  void fetchMembersList();

  void deleteMessages(List<Message> deletedMessageList, boolean deleteForEveryone);

  void updateGroupProfilePhoto(String photoUrl);

  void enableGroupChat(boolean isGroupChat);
}
