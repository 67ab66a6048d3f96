/*
 * Streams a PDF 1.4 of raster pages without holding whole images in memory. Each page is built
 * from horizontal RGB strips, and each strip becomes a Flate-compressed image object drawn inside
 * an A4 MediaBox. The caller must run beginPage, then strip calls whose heights add up to the page
 * height, then endPage, exactly expectedPages times, and then finish. Object numbers are reserved
 * early so objects can refer to ones written later, and offsets records each object's byte
 * position for the cross-reference table.
 */
package com.daltano.chatgpt.profiles;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

final class RasterPdfWriter {
	/**
	 * Fills rgb with width times 3 bytes for the given row, counted from 0 within the current
	 * strip.
	 */
	interface Rows { void read(int row, byte[] rgb) throws IOException; }

	private final OutputStream output;
	private final int width;
	private final int expectedPages;
	/**
	 * Index 0 stands for the free xref entry, and -1 marks a reserved object that has not been
	 * written yet.
	 */
	private final List<Long> offsets = new ArrayList<>();
	private final List<Integer> pageIds = new ArrayList<>();
	/**
	 * This is the running byte count, used for object offsets and stream lengths.
	 */
	private long position;
	/**
	 * A value of 0 means no page is open.
	 */
	private int pageId;
	private int pageHeight;
	private int rowsWritten;
	private StringBuilder resources;
	private StringBuilder commands;
	private boolean finished;

	RasterPdfWriter(OutputStream output, int width, int expectedPages) throws IOException {
		if (width < 1 || width > 8192 || expectedPages < 1 || expectedPages > 100)
			throw new IOException("PDF 尺寸或页数无效");
		this.output = output;
		this.width = width;
		this.expectedPages = expectedPages;
		offsets.add(0L);
		// This reserves object 1 for the catalog and object 2 for the page tree, which finish
		// writes once every page number is known.
		reserve(); reserve();
		write(new byte[] {'%','P','D','F','-','1','.','4','\n','%',(byte)0xe2,(byte)0xe3,(byte)0xcf,(byte)0xd3,'\n'});
		object(1, "<< /Type /Catalog /Pages 2 0 R >>\n");
	}

	private int reserve() { offsets.add(-1L); return offsets.size() - 1; }
	private void write(byte[] bytes) throws IOException { output.write(bytes); position += bytes.length; }
	private void text(String value) throws IOException { write(value.getBytes(StandardCharsets.US_ASCII)); }
	private void beginObject(int index) throws IOException {
		// Each object number can be written only once.
		if (offsets.get(index) >= 0) throw new IOException("PDF 对象重复");
		offsets.set(index, position); text(index + " 0 obj\n");
	}
	private void object(int index, String body) throws IOException { beginObject(index); text(body); text("endobj\n"); }

	void beginPage(int heightPixels) throws IOException {
		if (finished || pageId != 0 || pageIds.size() >= expectedPages
		    || heightPixels < 1 || heightPixels > Math.floor(width * 762.0 / 515.0))
			throw new IOException("PDF 页面状态无效");
		pageId = reserve(); pageIds.add(pageId); pageHeight = heightPixels; rowsWritten = 0;
		resources = new StringBuilder(); commands = new StringBuilder();
	}

	void strip(int height, Rows rows) throws IOException {
		if (finished || pageId == 0 || height < 1 || height > 1024 || rowsWritten + height > pageHeight)
			throw new IOException("PDF 条带范围无效");
		// The compressed length is unknown until the stream ends, so it is written afterwards as
		// its own indirect object.
		int imageId = reserve(); int lengthId = reserve();
		beginObject(imageId);
		text("<< /Type /XObject /Subtype /Image /Width " + width + " /Height " + height
			+ " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode"
			+ " /Length " + lengthId + " 0 R >>\nstream\n");
		long start = position; Deflater deflater = new Deflater();
		// This wrapper keeps position in step with the bytes the deflater emits, so offsets stay
		// correct.
		OutputStream counted = new OutputStream() {
			@Override public void write(int value) throws IOException {
				output.write(value); position++;
			}
			@Override public void write(byte[] data, int offset, int length) throws IOException {
				output.write(data, offset, length); position += length;
			}
		};
		try {
			DeflaterOutputStream flate = new DeflaterOutputStream(counted, deflater, 32768);
			byte[] row = new byte[width * 3];
			for (int y = 0; y < height; y++) {
				// Interruption is checked on every row, and cancelling abandons the document
				// partway through.
				if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("PDF 转换已取消");
				rows.read(y, row); flate.write(row);
			}
			// finish is used instead of close, so the underlying output stays open for the rest of
			// the file.
			flate.finish();
		} finally { deflater.end(); }
		long bytes = position - start;
		text("\nendstream\nendobj\n"); object(lengthId, bytes + "\n");
		resources.append("/I").append(imageId).append(' ').append(imageId).append(" 0 R ");
		// Strips are scaled to 515pt wide, placed at a 40pt left margin and stacked down from the top.
		double y = 802.0 - (rowsWritten + height) * 515.0 / width;
		commands.append(String.format(Locale.ROOT, "q\n515 0 0 %.6f 40 %.6f cm\n/I%d Do\nQ\n", height * 515.0 / width, y, imageId));
		rowsWritten += height;
	}

	void endPage() throws IOException {
		if (finished || pageId == 0 || rowsWritten != pageHeight) throw new IOException("PDF 页面内容不完整");
		int content = reserve(); byte[] data = commands.toString().getBytes(StandardCharsets.US_ASCII);
		beginObject(content); text("<< /Length " + data.length + " >>\nstream\n"); write(data); text("endstream\nendobj\n");
		object(pageId, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /XObject << "
			+ resources + ">> >> /Contents " + content + " 0 R >>\n");
		// Clearing pageId allows the next beginPage call and blocks further strip calls until
		// then.
		pageId = 0; resources = null; commands = null;
	}

	void finish() throws IOException {
		if (finished || pageId != 0 || pageIds.size() != expectedPages)
			throw new IOException("PDF 页面尚未全部完成");
		StringBuilder kids = new StringBuilder("<< /Type /Pages /Count ").append(pageIds.size()).append(" /Kids [");
		for (int id : pageIds) kids.append(id).append(" 0 R ");
		object(2, kids.append("] >>\n").toString());
		long start = position;
		// Entry 0 is the free head, and each entry is 20 bytes: a 10-digit offset, then generation
		// and type.
		text("xref\n0 " + offsets.size() + "\n0000000000 65535 f \n");
		for (int index = 1; index < offsets.size(); index++) {
			// Any object that was reserved but never written aborts finish.
			if (offsets.get(index) < 0) throw new IOException("PDF 引用不完整");
			text(String.format(Locale.ROOT, "%010d 00000 n \n", offsets.get(index)));
		}
		text("trailer\n<< /Size " + offsets.size() + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
		// The output is flushed but not closed, and finished blocks every later call.
		output.flush(); finished = true;
	}
}
