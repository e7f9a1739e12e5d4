package com.seltevel.ads.capping;

import com.seltevel.ads.adloader.AdLoader;

/**
 * Same counting rules as CampaignData, keyed by creative id.
 */
public class CreativeData {

	public int 		creative_id;
	public int 		times_loaded 						= 0;

	public int 		loaded_as_static 					= 0;
	public int 		loaded_as_video_interstitial 		= 0;
	public int 		loaded_as_video 					= 0;
	public int 		loaded_as_panel 					= 0;

	public CreativeData(int _creative_id, int _type) {

		this.creative_id = _creative_id;
		// Starts at one load.
		incrementLoads(_type);

	}

	/**
	 * Incrementar carregamentos, adicionando no grupo correto de acordo com o tipo
	 * 
     * @param _type
	 * 			  tipo de anuncios, _type = 1 (static), _type = 2 (video), _type = 3 (video_interstitial), _type = 4 (panel)
	 * 
	 */
	public void incrementLoads(int _type) {

		// An unrecognised type raises only times_loaded.
		times_loaded++;

		switch(_type) {

			case AdLoader.AD_TYPE_STATIC: {
				loaded_as_static++;
				return;
			}
			case AdLoader.AD_TYPE_VIDEO: {
				loaded_as_video++;
				return;
			}
			case AdLoader.AD_TYPE_VIDEO_INTERSTITIAL: {
				loaded_as_video_interstitial++;
				return;
			}
			case AdLoader.AD_TYPE_PANEL: {
				loaded_as_panel++;
				return;
			}

		}

	}
}
