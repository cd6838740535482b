/*
 * Sends GraphDataBuilder.readContents a request whose p parameter is a file path in base64. A file
 * under graph-data in the root folder is read and its title is returned, while an identical copy
 * outside that folder is refused with IllegalStateException.
 */
package com.renvalor.diamondgc.reporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvalor.util.CodecUtil;
import com.renvalor.util.FileUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The graph data a request's p names: a local file is read from the upload folder only.
 */
class GraphDataBuilderTest {

	private static MockHttpServletRequest request(Path file) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("p", CodecUtil.base64Encode(file.toString()));
		return request;
	}

	@Test
	void graphDataIsReadFromTheUploadFolderOnly(@TempDir Path otherFolder) throws Exception {
		Path graphData = Files.createDirectories(Path.of(FileUtil.getRootDir(), "graph-data")).resolve("heap-graph.json");
		Files.writeString(graphData, "{\"title\":\"chartContainer\"}");
		// The copy has the same name and content, so only the folder decides whether the read is
		// allowed.
		Path elsewhere = Files.copy(graphData, otherFolder.resolve("heap-graph.json"));

		assertEquals("chartContainer", GraphDataBuilder.readContents(request(graphData)).get(GraphDataBuilder.TITLE));
		assertThrows(IllegalStateException.class, () -> GraphDataBuilder.readContents(request(elsewhere)));
	}
}
