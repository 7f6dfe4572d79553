package com.jalritec.model.im;

/**
 * Kinds of chat message, from the user data's msg_type (TypedMessage.parse).
 */
public enum MessageType {
	Type_UnKnown, Type_Text, Type_Insert, Type_Image, Type_Link
}
