package com.norvovik.powergrasp;

public final class BuildConfig {
}
