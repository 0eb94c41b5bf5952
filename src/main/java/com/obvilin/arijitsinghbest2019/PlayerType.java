package com.obvilin.arijitsinghbest2019;

// how tracks are played; this app streams or plays its cached copies through one player
public enum PlayerType {
    STREAM
}
