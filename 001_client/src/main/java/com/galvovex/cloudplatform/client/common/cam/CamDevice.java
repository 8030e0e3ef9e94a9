/*
 * Wraps natively enumerated cameras and turns their raw frames into BufferedImages. Every native
 * call (enumerate, start, stop, capture, dispose) is submitted to one shared single-thread
 * executor and waited on, so the calls run one at a time, in the order they were submitted. The
 * device list is cached in a static field until a refresh or disposeAll. A capture needs
 * startCapture first, since captureImage returns null once stopCapture or dispose has cleared the
 * media type and buffers. Each frame is read as packed 3-byte BGR pixels, and main is a Swing test
 * window that drives the whole cycle.
 */
package com.galvovex.cloudplatform.client.common.cam;

import com.galvovex.cloudplatform.client.common.util.NativeUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.WritableImage;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;

public class CamDevice {

	/**
	 * One daemon thread runs every native call, so the calls are serialized and the thread does
	 * not keep the JVM alive on exit.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor(run -> {
		Thread t = new Thread(run, "Cam Thread");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Cached result of the last enumeration; null means it has not been enumerated yet, or
	 * disposeAll has cleared it.
	 */
	private static List<CamDevice> devices = null;

	private static native List<CamDevice> enumCamDevices();

	/**
	 * Disposes each cached device on the executor and drops the cache, so the next getAllDevices
	 * call enumerates again.
	 */
	public static void disposeAll() {
		if (devices != null) {
			for (CamDevice dev : devices) {
				dev.dispose();
			}
			devices = null;
		}

	}

	/**
	 * Handle passed to every native method; dispose sets it to 0.
	 */
	private long pCamDev;
	private String name;
	private List<MediaType> mediaTypes = new ArrayList<>();
	private MediaType currentMediaType;
	/**
	 * Ring of reusable frame buffers created by startCapture with empty slots; captureImageImpl
	 * fills a slot on first use and bufferIndex points at the next slot.
	 */
	private byte[][] buffers;
	private int bufferIndex;

	/**
	 * Enumerates when refresh is true, when nothing is cached, or when the cached list is empty.
	 * An interrupted or failed enumeration yields an empty list, and otherwise callers get a
	 * read-only view of the cache.
	 */
	public static List<CamDevice> getAllDevices(boolean refresh) {
		if (refresh) {
			devices = null;
		}
		if (devices == null || devices.isEmpty()) {
			try {
				devices = executor.submit(CamDevice::enumCamDevices).get();
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
				devices = null;
			}
		}
		return devices == null ? Collections.emptyList() : Collections.unmodifiableList(devices);
	}

	public CamDevice(String name, long pComDev) {
		this.name = name;
		this.pCamDev = pComDev;
	}

	/**
	 * Returns a copy, so callers cannot change this device's list.
	 */
	public List<MediaType> getMediaTypes() {
		return mediaTypes == null ? null : new ArrayList<>(mediaTypes);
	}

	/**
	 * bufferCount must be at least 1 if captureImage(true) is used, because the slot index is read
	 * from and advanced modulo this array. A failing native start is only printed, so the fields
	 * stay set anyway.
	 */
	public void startCapture(MediaType mediaType, int bufferCount) {
		currentMediaType = mediaType;
		buffers = new byte[bufferCount][];
		bufferIndex = 0;
		try {
			executor.submit(() -> startCaptureImpl(pCamDev, currentMediaType), null).get();
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops natively first, then clears the state, so later captureImage calls return null.
	 */
	public void stopCapture() {
		try {
			executor.submit(() -> stopCaptureImpl(pCamDev), null).get();
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
		currentMediaType = null;
		buffers = null;
		bufferIndex = 0;
	}

	public MediaType getCurrentMediaType() {
		return currentMediaType;
	}

	private native void startCaptureImpl(long pCamDev, MediaType mediaType);

	private native void stopCaptureImpl(long pCamDev);

	private native int getBufferSize(long pCamDev);

	private native void captureImage(long pCamDev, int width, int height, byte[] buffer);

	private native void disposeImpl(long pCamDev);

	private void dispose() {
		try {
			executor.submit(() -> disposeImpl(pCamDev), null).get();
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
		pCamDev = 0;
		currentMediaType = null;
		buffers = null;
		bufferIndex = 0;
	}

	/**
	 * Runs on the executor so a capture cannot interleave with start, stop or dispose; a failure
	 * prints the stack trace and returns null.
	 */
	public BufferedImage captureImage(boolean useImageCache) {
		try {
			return executor.submit(() -> {
				return captureImageImpl(useImageCache);
			}).get();
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * With caching and 2 buffers: call 1 allocates slot 0 and moves the index to 1, call 2
	 * allocates slot 1 and moves it to 0, call 3 reuses slot 0. The returned image wraps the array
	 * without copying, so the image from call 1 is overwritten by call 3. Without caching, every
	 * call gets a fresh array.
	 */
	private BufferedImage captureImageImpl(boolean useImageCache) {
		if (currentMediaType == null || buffers == null) {
			return null;
		}
		byte[] buf = useImageCache ? buffers[bufferIndex] : null;
		if (buf == null) {
			// The native side reports the frame size; zero or less means there is no frame to
			// decode.
			int bufSize = getBufferSize(pCamDev);
			if (bufSize <= 0) {
				return null;
			}
			buf = new byte[bufSize];
			if (useImageCache) {
				buffers[bufferIndex] = buf;
			}
		}
		captureImage(pCamDev, currentMediaType.getWidth(), currentMediaType.getHeight(), buf);
		if (useImageCache) {
			bufferIndex = (bufferIndex + 1) % buffers.length;
		}

		final int width = currentMediaType.getWidth();
		final int height = currentMediaType.getHeight();
		ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
		// 图像数据按 BGR 字节顺序排列
		int[] bOffs = { 2, 1, 0 };
		// sRGB with no alpha and one 8-bit byte per component.
		ComponentColorModel colorModel = new ComponentColorModel(cs, false, false, Transparency.OPAQUE,
				DataBuffer.TYPE_BYTE);
		DataBufferByte dataBuffer = new DataBufferByte(buf, buf.length);
		// Pixel stride is 3 and scanline stride is width*3. For example, 640x480 gives a stride of
		// 1920 and needs 921600 bytes. The offsets {2,1,0} take red from the third byte of each
		// pixel.
		WritableRaster raster = Raster.createInterleavedRaster(dataBuffer, width, height, width * 3, 3, bOffs, null);
		return new BufferedImage(colorModel, raster, false, null);
	}

	private void addMediaType(MediaType mediaType) {
		mediaTypes.add(mediaType);
	}

	public String getName() {
		return name;
	}

	/**
	 * Multi-line text: the device name, then one indented line per media type.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("CamDevice: name=" + name);
		buf.append('\n');
		for (MediaType mediaType : mediaTypes) {
			buf.append("    ").append(mediaType);
			buf.append('\n');
		}

		return buf.toString();
	}

	public static void main(String[] args) {
		NativeUtil.libraryLoaded();

		JFrame f = new JFrame();

		JButton enumBtn = new JButton("Enum Devices");
		JButton startBtn = new JButton("Start Capture");
		JButton stopBtn = new JButton("Stop Capture");
		JButton disposeBtn = new JButton("Dispose");
		JPanel toolbar = new JPanel();
		toolbar.add(enumBtn);

		JComboBox<CamDevice> deviceComboBox = new JComboBox<>();
		// Shows only the device name instead of the multi-line toString.
		deviceComboBox.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				return super.getListCellRendererComponent(list, value == null ? "" : ((CamDevice) value).getName(),
						index, isSelected, cellHasFocus);
			}

		});

		JComboBox<MediaType> mediaTypeComboBox = new JComboBox<>();
		toolbar.add(deviceComboBox);
		toolbar.add(mediaTypeComboBox);
		toolbar.add(startBtn);
		toolbar.add(stopBtn);
		toolbar.add(disposeBtn);

		JPanel mainPanel = new JPanel(new BorderLayout(5, 5));

		JLabel label = new JLabel();
		JScrollPane scrollPane = new JScrollPane(label);
		mainPanel.add(toolbar, BorderLayout.NORTH);
		mainPanel.add(scrollPane, BorderLayout.CENTER);
		f.add(mainPanel);

		f.setSize(1200, 600);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setLocationRelativeTo(null);

		f.setVisible(true);

		// Refills the format list from the newly selected device's media types.
		deviceComboBox.addActionListener(e -> {
			CamDevice selectedDevice = (CamDevice) deviceComboBox.getSelectedItem();
			if (selectedDevice != null) {

				mediaTypeComboBox.setModel(new DefaultComboBoxModel<>(
						selectedDevice.mediaTypes.toArray(new MediaType[selectedDevice.mediaTypes.size()])));
			}
		});

		// Forces a fresh enumeration and prints each device before filling the combo box.
		enumBtn.addActionListener(event -> {
			List<CamDevice> devices = CamDevice.getAllDevices(true);
			for (CamDevice camDevice : devices) {
				System.out.println(camDevice);
			}

			deviceComboBox.setModel(new DefaultComboBoxModel<>(devices.toArray(new CamDevice[devices.size()])));
		});
		startBtn.addActionListener(event -> {
			deviceComboBox.setEnabled(false);
			mediaTypeComboBox.setEnabled(false);
			startBtn.setEnabled(false);

			final WritableImage[] fxImgs=new WritableImage[1];

			CamDevice dev = (CamDevice) deviceComboBox.getSelectedItem();
			MediaType mediaType = (MediaType) mediaTypeComboBox.getSelectedItem();
			if (dev != null) {
				// Two buffers, so each displayed image stays intact until two more cached captures
				// have been made.
				dev.startCapture(mediaType, 2);

				// Fires every 100 ms on the Swing event thread, which blocks in captureImage until
				// the executor returns the frame.
				Timer timer = new Timer(100, e -> {
					long st=System.currentTimeMillis();
					BufferedImage image = dev.captureImage(true);
					long et=System.currentTimeMillis();
					if (image != null) {
						// Also converts the frame to a JavaFX image, reusing the previous one. It
						// prints the total time, then the capture-only time.
						fxImgs[0]=SwingFXUtils.toFXImage(image, fxImgs[0]);
						long et1=System.currentTimeMillis();
						label.setIcon(new ImageIcon(image));
						System.out.println((et1-st)+", "+(et-st));
					}
				});
				// Keeps the timer on the start button so the stop handler can find and stop it.
				startBtn.putClientProperty("Timer", timer);
				timer.start();
			}
		});

		stopBtn.addActionListener(event -> {
			deviceComboBox.setEnabled(true);
			mediaTypeComboBox.setEnabled(true);
			startBtn.setEnabled(true);
			CamDevice dev = (CamDevice) deviceComboBox.getSelectedItem();
			dev.stopCapture();
			Timer timer = (Timer) startBtn.getClientProperty("Timer");
			if (timer != null) {
				timer.stop();
			}
		});

		// Clears both combo boxes because the devices they list have been disposed.
		disposeBtn.addActionListener(event -> {
			CamDevice.disposeAll();
			deviceComboBox.setModel(new DefaultComboBoxModel<>());
			mediaTypeComboBox.setModel(new DefaultComboBoxModel<>());
		});
	}

}
