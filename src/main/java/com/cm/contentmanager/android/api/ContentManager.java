package com.cm.contentmanager.android.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.VideoView;

import com.cm.contentmanager.android.api.util.ExternalStorageNotReadyException;

import java.io.IOException;
import java.util.List;

public interface ContentManager {

	/**
	 * Get the {@link Content} with the specified content id.
	 * 
	 * @param contentId
	 *            The content id for the {@link Content}
	 * @return The {@link Content}, or null if no content could be found for the
	 *         specified content id.
	 */
	public Content getContent(long contentId);

	/**
	 * Get all {@link Content}.
	 * 
	 * @return All {@link Content}, or an empty list if there was no content
	 */
	public List<Content> getAllContents();

	/**
	 * Get all {@link Content}s from the specified {@link ContentType}.
	 * 
	 * @param contentType
	 *            The {@link ContentType} that should be returned
	 * @return All {@link Content} from the specified {@link ContentType}, or an
	 *         empty list if there was no content
	 */
	public List<Content> getAllContentsByType(ContentType contentType);

	/**
	 * Get all {@link Content}s with the specified tag.
	 * 
	 * @param tag
	 *            The tag that should be returned
	 * @return All {@link Content} from the specified tag, or an empty list if
	 *         there was no content
	 */
	public List<Content> getAllContentsByTag(String tag);

	/**
	 * Get all {@link Content}s from the specified content group id.
	 * 
	 * @param contentGroupId
	 *            The content group id for which all {@link Content} should be returned
	 * @return All {@link Content} from the specified content group id, or an
	 *         empty list if there was no content
	 */
	public List<Content> getAllContentsFromContentGroup(long contentGroupId);

	/**
	 * Get all {@link Content}s from the specified content group id with the specified {@link ContentType}.
	 * 
	 * @param contentGroupId
	 *            The content group id for which all {@link Content}s should be returned
	 * @param contentType
	 *            The {@link ContentType}s of the {@link Content}s that should be returned
	 * @return All {@link Content}s from the specified content group id with the
	 *         specified {@link ContentType}, or an empty list if there was no content
	 * @throws ExternalStorageNotReadyException
	 */
	public List<Content> getAllContentsFromContentGroupByType(
			long contentGroupId, ContentType contentType)
			throws ExternalStorageNotReadyException;

	/**
	 * Get an image as bitmap for the specified content id.
	 * 
	 * @param contentId
	 *            The content id of the image that should be returned
	 * @return The image as bitmap, or null if the content type of the specified
	 *         content id is not an image or the content does not exist
	 * @throws ExternalStorageNotReadyException
	 */
	public Bitmap getImage(long contentId)
			throws ExternalStorageNotReadyException;

	/**
	 * Get an image as bitmap for the specified content id and the bitmap factory options.
	 * 
	 * @param contentId
	 *            The content id of the image that should be returned
	 * @param options
	 *            The bitmap factory options used to decode the image stream
	 * @return The image as bitmap, or null if the content type of the specified
	 *         content id is not an image or the content does not exist
	 * @throws ExternalStorageNotReadyException
	 */
	public Bitmap getImage(long contentId, BitmapFactory.Options options)
			throws ExternalStorageNotReadyException;
	
	/**
	 * Get the scaled image for the specified content id.
	 * 
	 * @param contentId The content id of the image that should be returned
	 * @param sizeOfSides The size of the sides
	 * @return The scaled image
	 * @throws ExternalStorageNotReadyException
	 * @throws IOException
	 */
	public Bitmap getScaledImage(long contentId, int sizeOfSides) throws ExternalStorageNotReadyException, IOException;

	/**
	 * Get a video as {@link Uri} for the specified content id.
	 * 
	 * @param contentId
	 *            The content id of the video that should be returned
	 * @return The video as {@link Uri}, or null if the content type of the
	 *         specified content id is not a video or the content does not exist
	 * @throws ExternalStorageNotReadyException
	 */
	public Uri getVideo(long contentId) throws ExternalStorageNotReadyException;

	/**
	 * Get an arbitrary image as bitmap for the current project id.
	 * 
	 * @return The image as bitmap, or null if the content type is not an image
	 *         or there is no images for this project
	 * @throws ExternalStorageNotReadyException
	 */
	public Bitmap getAnyImage() throws ExternalStorageNotReadyException;

	/**
	 * Get an arbitrary image as bitmap for the current project id and the bitmap factory options.
	 * 
	 * @param options
	 *            The bitmap factory options used to decode the image stream
	 * @return The image as bitmap, or null if the content type is not an image
	 *         or there is no images for this project
	 * @throws ExternalStorageNotReadyException
	 */
	public Bitmap getAnyImage(BitmapFactory.Options options)
			throws ExternalStorageNotReadyException;
	
	/**
	 * Get an arbitrary image as scaled bitmap for the current project id.
	 * 
	 * @param sizeOfSides The size of the sides
	 * @return The scaled image
	 * @throws ExternalStorageNotReadyException
	 * @throws IOException
	 */
	public Bitmap getAnyScaledImage(int sizeOfSides) throws ExternalStorageNotReadyException, IOException;

	/**
	 * Get an arbitrary image as bitmap for the specified content group id.
	 * 
	 * @param contentGroupId
	 *            The content group id
	 * @return The image as bitmap, or null if the content type is not an image
	 *         or there is no images for this project
	 * @throws ExternalStorageNotReadyException
	 */
	public Bitmap getAnyImageFromContentGroup(long contentGroupId) throws ExternalStorageNotReadyException;

	/**
	 * Get an arbitrary image as bitmap for the specified content group id and the bitmap factory options.
	 * 
	 * @param contentGroupId
	 *            The content group id
	 * @param options
	 *            The bitmap factory options used to decode the image stream
	 * @return The image as bitmap, or null if the content type is not an image
	 *         or there is no images for this project
	 * @throws ExternalStorageNotReadyException
	 */
	public Bitmap getAnyImageFromContentGroup(long contentGroupId,
			BitmapFactory.Options options) throws ExternalStorageNotReadyException;

	/**
	 * Get an arbitrary image as scaled bitmap for the specified content group id.
	 * 
	 * @param contentGroupId
	 *            The content group id
	 * @param sizeOfSides The size of the sides
	 * @return The scaled image
	 * @throws ExternalStorageNotReadyException
	 * @throws IOException
	 */
	public Bitmap getAnyScaledImageFromContentGroup(long contentGroupId, int sizeOfSides) throws ExternalStorageNotReadyException, IOException;

	/**
	 * Get an arbitrary video as {@link Uri} for the current project id.
	 * 
	 * @return The video as {@link Uri}, or null if the content type is not a
	 *         video or there is no videos for this project
	 * @throws ExternalStorageNotReadyException
	 */
	public Uri getAnyVideo() throws ExternalStorageNotReadyException;

	/**
	 * Get an arbitrary video as {@link Uri} for the specified content group id.
	 * 
	 * @param contentGroupId
	 *            The content group id
	 * @return The video as {@link Uri}, or null if the content type is not a
	 *         video or there is no videos for this project
	 * @throws ExternalStorageNotReadyException
	 */
	public Uri getAnyVideoFromContentGroup(long contentGroupId)
			throws ExternalStorageNotReadyException;
	
	/**
	 * Create a thumbnail for the specified video content.
	 * 
	 * @param contentId
	 *            The content id of the video thumbnail that should be returned
	 * @param targetDimension
	 *            The target dimension of the thumbnail
	 * @return The thumbnail, or null if the content type of the specified
	 *         content id is not a video or the content does not exist.
	 * @throws ExternalStorageNotReadyException
	 */
	public Bitmap createThumbnail(long contentId, ThumbnailTypeVideo targetDimension) throws ExternalStorageNotReadyException;
	
	/**
	 * Create a thumbnail for the specified path.
	 * 
	 * @param path
	 *            A path to a content item that exists on an external storage
	 *            and that is not managed by this service and that does not need
	 *            to be synced to the server
	 * @param targetDimension
	 *            The target dimension of the thumbnail
	 * @return The thumbnail, or null if the content type was not a video
	 * @throws ExternalStorageNotReadyException
	 */
	public Bitmap createThumbnail(String path, ThumbnailTypeVideo targetDimension) throws ExternalStorageNotReadyException;

	/**
	 * Create a thumbnail for the specified image content.
	 * 
	 * @param contentId
	 *            The content id of the image that should be returned
	 * @param targetDimension
	 *            The target dimension of the thumbnail
	 * @return The thumbnail, or null if the content type of the specified
	 *         content id is not an image or the content does not exist.
	 * @throws ExternalStorageNotReadyException
	 * @throws IOException
	 */
	public Bitmap createThumbnail(long contentId,
			ThumbnailTypeImage targetDimension)
			throws ExternalStorageNotReadyException, IOException;

	/**
	 * Create a thumbnail for the specified image.
	 * 
	 * @param path
	 *            A path to a content item that exists on an external storage
	 *            and that is not managed by this service and that does not need
	 *            to be synced to the server
	 * @param targetDimension
	 *            The target dimension of the thumbnail
	 * @return The thumbnail, or null if the content type was not an image
	 * @throws ExternalStorageNotReadyException
	 * @throws IOException
	 */
	public Bitmap createThumbnail(String path,
			ThumbnailTypeImage targetDimension)
			throws ExternalStorageNotReadyException, IOException;
    
    /**
     * <u>USE WITH CAUTION AND ONLY FOR NON-MANAGED CONTENT!</u>This method can also be called from the UI Thread.
     * <p>
     * Get an arbitrary image that is not managed by this ContentManager instance and set it as the source drawable to the specified imageView. The provided image is not managed by this ContentManager instance and does not need to be synced to the server.
     * 
     * @param pathToImage A path to a content item that exists on an external storage and that is not managed by this ContentManager instance and that does not need to be synced to the server
     * @param imageView The view where the image resource should be set
     * @param options The bitmap factory options used to decode the image stream 
     */
    public void getUnmanagedImageAsync(String pathToImage, ImageView imageView, BitmapFactory.Options options);
    
    /**
     * <u>USE WITH CAUTION AND ONLY FOR NON-MANAGED CONTENT!</u>This method can also be called from the UI Thread.
     * <p>
     * Get a video that is not managed by this ContentManager instance and set it as the Uri to the specified videoView. The provided video is not managed by this ContentManager instance and does not need to be synced to the server.
     * 
     * @param pathToVideo A path to a video content item that exists on an external storage and that is not managed by this ContentManager instance and that does not need to be synced to the server
     * @param videoView The view where the video Uri should be set
     */
    public void getUnmanagedVideoAsync(String pathToVideo, VideoView videoView);
}
