package com.privilin.hmcp.beans;

/**
 * Payload of the play, queue-end and in-game server operations.
 */
public class PlayStreamPayload {
    public PlayStreamPayloadData data;
}
