package com.mivorio.dev540217.app748421;
// TEMPORARY placeholder until the playlist branch lands: do not commit
public class AudioService { public enum PlaybackState { Preparing, Playing, Paused, Stopped } }
