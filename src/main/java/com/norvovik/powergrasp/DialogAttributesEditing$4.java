package com.norvovik.powergrasp;
