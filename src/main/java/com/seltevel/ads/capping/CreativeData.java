package com.seltevel.ads.capping;

public class CreativeData {

	public int 		creative_id;
	public int 		times_loaded 						= 0;

	public int 		loaded_as_static 					= 0;
	public int 		loaded_as_video_interstitial 		= 0;
	public int 		loaded_as_video 					= 0;
	public int 		loaded_as_panel 					= 0;

	public CreativeData(int _creative_id, int _type) {

		this.creative_id = _creative_id;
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

		times_loaded++;

		switch(_type) {

			case 1: {
				loaded_as_static++;
				return;
			}
			case 2: {
				loaded_as_video++;
				return;
			}
			case 3: {
				loaded_as_video_interstitial++;
				return;
			}
			case 4: {
				loaded_as_panel++;
				return;
			}

		}

	}
}
