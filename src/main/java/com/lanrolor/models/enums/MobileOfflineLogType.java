package com.lanrolor.models.enums;

public enum MobileOfflineLogType {
	Debug,		// debugging informations that may help us find bugs.
	Sync,		// results of sync return messages or errors.
	Interview	// all that happens during an interview (may be spread over many sessions)
}
