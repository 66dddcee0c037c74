package com.prirolix.tunestar.http;

import org.apache.http.entity.FileEntity;

import java.io.File;

/**
 * The recorded sample as the body of the song recognition request.
 */
public class SampleUploadEntity extends FileEntity {

	public SampleUploadEntity(String filename) {
		super(new File(filename), "application/octet-stream");
	}
}
