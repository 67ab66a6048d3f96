/*
 * Converts a ledger image asset to PNG, JPEG or WebP, optionally shrinking it, and imports the
 * result into the same ledger as a new asset tagged with the source id. The image is decoded
 * through ImageDecoder, flattened onto white for JPEG when it has alpha, and compressed to a
 * temporary cache file. That file is read back through AssetLedger.importCopy and deleted in every
 * outcome. The live supplier is checked after decoding and passed on to the import, so
 * cancellation can stop the work.
 */
package com.daltano.chatgpt.profiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class ImageConversions {
    static JSONObject convert(Context context, AssetLedger ledger, String id,
        String format, int side, int quality, BooleanSupplier live) throws Exception {
        if (!format.equals("png") && !format.equals("jpeg") && !format.equals("webp"))
            throw new IOException("转换格式无效");
        // 0 keeps the original size; any other allowed value caps the longer side.
        if (side != 0 && side != 640 && side != 1280 && side != 2048 && side != 4096)
            throw new IOException("目标尺寸无效");
        if (quality < 1 || quality > 100) throw new IOException("图片质量无效");
        JSONObject source = ledger.get(id);
        File input = ledger.verifiedFile(id);
        if (!ConversionType.of(source).equals("image")) throw new IOException("请选择位图；SVG 使用页面渲染转换");
        File cacheDir = new File(context.getCacheDir().getCanonicalFile(), "asset-conversions");
        // Rejects a cache folder that is a symbolic link or whose canonical path differs, before
        // anything is written into it.
        if (Files.isSymbolicLink(cacheDir.toPath())
            || !cacheDir.getCanonicalFile().equals(cacheDir.getAbsoluteFile())) throw new IOException("转换临时目录无效");
        if (!cacheDir.exists() && !cacheDir.mkdir()) throw new IOException("无法创建转换临时目录");
        File output = File.createTempFile("convert-", "." + format, cacheDir);
        Bitmap decoded = null, flattened = null;
        try {
            decoded = ImageDecoder.decodeBitmap(ImageDecoder.createSource(input), (decoder, info, imageSource) -> {
                int width = info.getSize().getWidth(), height = info.getSize().getHeight();
                // The factor is capped at 1, so images are never enlarged. Example: 3000x2000 with
                // side 1280 gives 1280/3000 ≈ 0.4267, so the target is 1280x853.
                double factor = side == 0 ? 1.0 : Math.min(1.0, side / (double) Math.max(width, height));
                int targetWidth = Math.max(1, (int) Math.round(width * factor));
                int targetHeight = Math.max(1, (int) Math.round(height * factor));
                // Multiplied as long to avoid int overflow. A 5000x5000 source with side 4096
                // gives 4096x4096 = 16,777,216 pixels and is rejected.
                if ((long) targetWidth * targetHeight > 16_000_000L)
                    throw new IllegalArgumentException("目标图片过大，请选择较小尺寸");
                // A software-backed bitmap is requested so its pixels can be drawn onto a Canvas
                // and compressed.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                decoder.setTargetSize(targetWidth, targetHeight);
            });
            if (!live.getAsBoolean() || Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("转换已取消");
            Bitmap result = decoded;
            // JPEG has no alpha channel, so transparent pixels are painted onto white first
            if (format.equals("jpeg") && decoded.hasAlpha()) {
                flattened = Bitmap.createBitmap(decoded.getWidth(), decoded.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(flattened); canvas.drawColor(Color.WHITE); canvas.drawBitmap(decoded, 0, 0, null);
                result = flattened;
            }
            Bitmap.CompressFormat compression = format.equals("png") ? Bitmap.CompressFormat.PNG
                : format.equals("jpeg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.WEBP;
            try (FileOutputStream out = new FileOutputStream(output)) {
                if (!result.compress(compression, quality, out)) throw new IOException("图片编码未完成");
                // Synced so the encoded bytes are on disk before the file is reopened for import.
                out.getFD().sync();
            }
            // Only the last extension is stripped, and not when the dot is the first character:
            // photo.heic becomes photo-converted.jpg, while .png keeps its full name.
            String base = source.getString("name"); int dot = base.lastIndexOf('.');
            if (dot > 0) base = base.substring(0, dot);
            String extension = format.equals("jpeg") ? "jpg" : format;
            try (InputStream in = new FileInputStream(output)) {
                return ledger.importCopy(in, base + "-converted." + extension, "image/" + format,
                    "conversion", id, live);
            }
        } catch (OutOfMemoryError error) {
            // Running out of memory during decode or encode surfaces as an IOException advising a
            // smaller size.
            throw new IOException("图片内存不足，请选择较小尺寸或使用桌面版转换", error);
        } finally {
            if (decoded != null) decoded.recycle();
            if (flattened != null) flattened.recycle();
            Files.deleteIfExists(output.toPath());
        }
    }
}
