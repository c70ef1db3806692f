/*
 * File upload states; AudioFileFacade stores and compares their ordinals, so constant order
 * matters.
 */
package com.lanrolor.models.enums;

public enum FileUploadStatus {
	Pending,
	Uploaded,
	Fail
}
