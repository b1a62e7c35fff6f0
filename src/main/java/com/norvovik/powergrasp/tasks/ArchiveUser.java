package com.norvovik.powergrasp.tasks;

public interface ArchiveUser {
	// marker interface
}
