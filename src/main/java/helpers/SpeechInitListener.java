/*
 * Holds one text until the engine reports it is ready, then speaks it. The text also serves as the
 * utterance id, and QUEUE_ADD queues it behind earlier speech instead of cutting that off.
 */
package helpers;

import com.dranevo.thermal.MonitorService;

import android.speech.tts.TextToSpeech;

/**
 * Speaks the text with the service's TextToSpeech once the engine is ready.
 */
public class SpeechInitListener implements TextToSpeech.OnInitListener {

	private final MonitorService service;
	private final String text;

	public SpeechInitListener(final MonitorService service, final String text) {
		this.service = service;
		this.text = text;
	}

	@Override
	public void onInit(final int status) {
		// Nothing is spoken if init failed or the service's tts field is null by then.
		if (status == TextToSpeech.SUCCESS && service.tts != null)
			service.tts.speak(text, TextToSpeech.QUEUE_ADD, null, text);
	}
}
