package com.seltevel.ads.capping;

import com.seltevel.ads.adloader.AdLoader;

import java.util.ArrayList;

/*************************************************************************************************************************************************************************************
 * 
 * Classe responsavel pelo sistema de Capping
 * 
 * - Capping de Campanhas / Criativos / Jogos (ativado por padrao)
 * 
 * 		- Capping de limites de carregamentos na sessao (ativado por padrao)
 * 			- Por padrao Campanhas = 2 || Criativos = 2 || Jogos = 3
 * 			- Caso capping de anuncios por tipo esteja ativado, este limite sera respeitado para cada tipo (ativado por padrao)
 * 
 * 		- Capping de limite de carregamentos de um mesmo anuncio, em sequencia (ativado por padrao)
 * 			- Por padrao (Video Interstitial | Video | Static | Panel) = 1
 * 
 * **********************************************************************************************************************************************************************************
 */
public class Capping {

	/**
	 * Each list holds at most one entry per id with its running load counts. Nothing ever removes
	 * entries, so counts last for the whole process.
	 */
	private static ArrayList<CampaignData> campaign_list = new ArrayList<CampaignData>();
	private static ArrayList<CreativeData> creative_list = new ArrayList<CreativeData>();
	private static ArrayList<GameData> game_list = new ArrayList<GameData>();

	/**
	 * These record every load in order, duplicates included. Only the in-a-row checks read them.
	 */
	private static ArrayList<Integer> campaign_sequence = new ArrayList<Integer>();
	private static ArrayList<Integer> creative_sequence = new ArrayList<Integer>();
	private static ArrayList<String>  game_sequence 	= new ArrayList<String>();

	/**
	 * The getters unbox these flags. A null enabled flag throws before the try. A null in the
	 * other flags is caught there and empties the result.
	 */
	public static Boolean 	campaign_capping_enabled 	= true;
	public static Boolean 	creative_capping_enabled 	= true;
	public static Boolean 	game_capping_enabled 		= true;

	public static Boolean 	campaigns_in_a_row_capping_enabled = true;
	public static Boolean 	creative_in_a_row_capping_enabled = true;
	public static Boolean 	game_in_a_row_capping_enabled = true;

	public static Boolean 	max_campaigns_per_session_capping_enabled = true;
	public static Boolean 	max_creative_per_session_capping_enabled = true;
	public static Boolean 	max_game_per_session_capping_enabled = true;

	public static Boolean campaigns_capped_by_ad_type = true;
	public static Boolean creatives_capped_by_ad_type = true;
	public static Boolean games_capped_by_ad_type = true;

	/**
	 * A limit of 0 or less makes the in-a-row check always avoid the most recent id.
	 */
	public static int campaign_in_a_row = 1;
	public static int creative_in_a_row = 1;
	public static int games_in_a_row 	= 1;

	public static int max_campaign_loads = 2;
	public static int max_creative_loads = 2;
	public static int max_game_loads 	= 3;

	/**
	 * Adicionar campanha, caso ainda nao esteja na lista, senao incrementar a lista apropriada por tipo de anuncio
	 * 
     * @param _campaign_id
	 * 			  id da campanha
	 * @param _type
	 * 			  tipo de criativo, _type = 1 (static), _type = 2 (video), _type = 3 (video_interstitial), _type = 4 (panel)
	 * 
	 */
	public static void addCampaign(int _campaign_id, int _type) {

		// This is appended before the lookup, so the sequence grows on every call even when the id
		// is already listed.
		campaign_sequence.add(_campaign_id);

		if (campaign_list.size() == 0) {

			campaign_list.add(new CampaignData(_campaign_id, _type));
			return;

		}

		// Linear search by id, comparing int values. A miss falls through to the add below.
		for (CampaignData campaignData: campaign_list) {

			if (campaignData.campaign_id == _campaign_id) {

				campaignData.incrementLoads(_type);
				return;

			}

		}

		// Se chegou aqui, a campanha ainda nao esta na lista_de_campanhas, entao deve ser adicionada
		campaign_list.add(new CampaignData(_campaign_id, _type));

	}

	/**
	 * Adicionar criativo, caso ainda nao esteja na lista, senao incrementar a lista apropriada por tipo de anuncio
	 * 
     * @param _creative_id
	 * 			  id do criativo
	 * @param _type
	 * 			  tipo de criativo, _type = 1 (static), _type = 2 (video), _type = 3 (video_interstitial), _type = 4 (panel)
	 * 
	 */
	public static void addCreative(int _creative_id, int _type) {

		// This is appended on every call, like the campaign sequence.
		creative_sequence.add(_creative_id);

		if (creative_list.size() == 0) {

			creative_list.add(new CreativeData(_creative_id, _type));
			return;

		}

		for (CreativeData creativeData: creative_list) {

			if (creativeData.creative_id == _creative_id) {

				creativeData.incrementLoads(_type);
				return;

			}

		}

		// Se chegou aqui, o criativo ainda nao esta na lista_de_criativos, entao deve ser adicionado
		creative_list.add(new CreativeData(_creative_id, _type));

	}

	/**
	 * Adicionar jogo, caso ainda nao esteja na lista, senao incrementar a lista apropriada por tipo de anuncio
	 * 
     * @param _bundle_id
	 * 			  bundle id do jogo
	 * @param _type
	 * 			  tipo de criativo, _type = 1 (static), _type = 2 (video), _type = 3 (video_interstitial), _type = 4 (panel)
	 * 
	 */
	public static void addGame(String _bundle_id, int _type) {

		// This is appended on every call, like the campaign sequence.
		game_sequence.add(_bundle_id);

		if (game_list.size() == 0) {

			game_list.add(new GameData(_bundle_id, _type));
			return;

		}

		for (GameData gameData: game_list) {

			// A null stored bundle id throws here on the next call, so _bundle_id must not be
			// null.
			if (gameData.bundle_id.equals(_bundle_id)) {

				gameData.incrementLoads(_type);
				return;

			}

		}

		// Se chegou aqui, o jogo ainda nao esta na lista_de_jogos, entao deve ser adicionado
		game_list.add(new GameData(_bundle_id, _type));

	}

	/**
	 * Obter campanhas que atendem os requisitos de capping e preparar a lista para adicionar na requisicao
	 * - Se nao existe nenhuma, retorna "" (vazio)
	 * 
     * @param _type
	 * 			  tipo de criativo, _type = 1 (static), _type = 2 (video), _type = 3 (video_interstitial), _type = 4 (panel)
	 * 
	 * @return String formatada para adicionar na requisicao de anuncios
	 * 
	 */
	public static String getCampaignList(int _type) {

		// No loads yet means nothing to avoid. The empty string leaves the request unchanged.
		if (campaign_capping_enabled == false || (campaign_sequence.size() < 1)) {

			return "";

		}

		ArrayList<Integer> avoid_campaign_list = new ArrayList<Integer>();

		try {

			if (max_campaigns_per_session_capping_enabled) {

				if (campaigns_capped_by_ad_type) {

					// A type matching no case adds nothing here, so only the in-a-row rule can
					// apply.
					switch(_type) {

						case AdLoader.AD_TYPE_STATIC: {

							for (CampaignData campaignData: campaign_list) {

								// The limit is reached at equality. With max_campaign_loads 2, a
								// campaign loaded twice as static is avoided for static requests
								// but still allowed for video.
								if (campaignData.loaded_as_static >= max_campaign_loads) {

									avoid_campaign_list.add(campaignData.campaign_id);

								}

							}

							break;

						}
						case AdLoader.AD_TYPE_VIDEO: {

							for (CampaignData campaignData: campaign_list) {

								if (campaignData.loaded_as_video >= max_campaign_loads) {

									avoid_campaign_list.add(campaignData.campaign_id);

								}

							}

							break;

						}
						case AdLoader.AD_TYPE_VIDEO_INTERSTITIAL: {

							for (CampaignData campaignData: campaign_list) {

								if (campaignData.loaded_as_video_interstitial >= max_campaign_loads) {

									avoid_campaign_list.add(campaignData.campaign_id);

								}

							}

							break;

						}
						case AdLoader.AD_TYPE_PANEL: {

							for (CampaignData campaignData: campaign_list) {

								if (campaignData.loaded_as_panel >= max_campaign_loads) {

									avoid_campaign_list.add(campaignData.campaign_id);

								}

							}

							break;

						}

					}

				}

				else {

					// Limite de carregamentos pelo tipo de anuncio nao esta selecionado, utilizar limite padrao limitando apenas a quantidade de carregamentos de uma mesma campanha na sessao

					for (CampaignData campaignData: campaign_list) {

						// This counts loads of every type together. With limit 2, one static load
						// plus one video load is enough to avoid it.
						if (campaignData.times_loaded >= max_campaign_loads) {

							avoid_campaign_list.add(campaignData.campaign_id);

						}

					}

				}

			}

			if (campaigns_in_a_row_capping_enabled) {

				// O limite de carregamentos da mesma campanha na sequencia esta ativado
				int 	last_sequence = campaign_sequence.get(campaign_sequence.size() - 1);

				int     same_campaigns_in_a_row = 0;
				boolean last_sequence_inside_avoid_list =  false;

				// Walks back over at most campaign_in_a_row entries and stops at the first
				// different id. With a limit of 2, the sequence 5,7,7 counts 2 and avoids 7, while
				// 7,5,7 counts 1 and avoids nothing. When the sequence is shorter than the limit,
				// i >= 0 ends the walk first, so the count cannot reach the limit.
				for (int i = (campaign_sequence.size() - 1); (i >= (campaign_sequence.size() - campaign_in_a_row) && i >= 0); i--) {

					// last_sequence is an int, so the Integer taken from the list is unboxed and
					// compared by value.
					if (last_sequence == campaign_sequence.get(i)) {

						same_campaigns_in_a_row++;

					} else {

						break;

					}

				}

				// This keeps an id already caught by the session limit from being listed twice.
				for (int i: avoid_campaign_list) {

					if (i == last_sequence) {

						last_sequence_inside_avoid_list = true;
						break;

					}

				}

				if (same_campaigns_in_a_row >= campaign_in_a_row) {

					if (!last_sequence_inside_avoid_list) {

						avoid_campaign_list.add(campaign_sequence.get(campaign_sequence.size() - 1));

					}

				}

			}

		} catch(Exception e) {

			// Any exception discards the whole list, so the request goes out with no campaign
			// capping instead of failing.
			avoid_campaign_list = new ArrayList<Integer>();

		}

		if (avoid_campaign_list.size() != 0) {

			// For example, ids 12 and 34 give "&ad_campaign_ids=12;34;", with a trailing
			// separator.
			String campaign_list_to_send = "&ad_campaign_ids=";

			for (int i: avoid_campaign_list) {

				campaign_list_to_send += String.valueOf(i) + ";";

			}

			return campaign_list_to_send;

		} else {

			return "";

		}

	}

	/**
	 * Obter criativos que atendem os requisitos de capping e preparar a lista para adicionar na requisicao
	 * - Se nao existe nenhum, retorna "" (vazio)
	 * 
     * @param _type
	 * 			  tipo de criativo, _type = 1 (static), _type = 2 (video), _type = 3 (video_interstitial), _type = 4 (panel)
	 * 
	 * @return String formatada para adicionar na requisicao de anuncios
	 * 
	 */
	public static String getCreativeList(int _type) {

		if (creative_capping_enabled == false || (creative_sequence.size() < 1)) {

			return "";

		}

		ArrayList<Integer> avoid_creative_list = new ArrayList<Integer>();

		try {

			if (max_creative_per_session_capping_enabled) {

				// This branch mirrors the campaign rules, using the creative flags and
				// max_creative_loads.
				if (creatives_capped_by_ad_type) {

					switch(_type) {

						case AdLoader.AD_TYPE_STATIC: {

							for (CreativeData creativeData: creative_list) {

								if (creativeData.loaded_as_static >= max_creative_loads) {

									avoid_creative_list.add(creativeData.creative_id);

								}

							}

							break;

						}
						case AdLoader.AD_TYPE_VIDEO: {

							for (CreativeData creativeData: creative_list) {

								if (creativeData.loaded_as_video >= max_creative_loads) {

									avoid_creative_list.add(creativeData.creative_id);

								}

							}

							break;

						}
						case AdLoader.AD_TYPE_VIDEO_INTERSTITIAL: {

							for (CreativeData creativeData: creative_list) {

								if (creativeData.loaded_as_video_interstitial >= max_creative_loads) {

									avoid_creative_list.add(creativeData.creative_id);

								}

							}

							break;

						}
						case AdLoader.AD_TYPE_PANEL: {

							for (CreativeData creativeData: creative_list) {

								if (creativeData.loaded_as_panel >= max_creative_loads) {

									avoid_creative_list.add(creativeData.creative_id);

								}

							}

							break;

						}

					}

				}

				else {

					// Limite de carregamentos pelo tipo de anuncio nao esta selecionado, utilizar limite padrao limitando apenas a quantidade de carregamentos de um mesmo criativo na sessao

					for (CreativeData creativeData: creative_list) {

						if (creativeData.times_loaded >= max_creative_loads) {

							avoid_creative_list.add(creativeData.creative_id);

						}

					}

				}

			}

			if (creative_in_a_row_capping_enabled) {

				// O limite de carregamentos do mesmo criativo na sequencia esta ativado
				int 	last_sequence = creative_sequence.get(creative_sequence.size() - 1);

				int     same_creatives_in_a_row = 0;
				boolean last_sequence_inside_avoid_list =  false;

				// This uses the same backward window as for campaigns, bounded by
				// creative_in_a_row. A limit of 0 or less always avoids the last creative.
				for (int i = creative_sequence.size() - 1; (i >= (creative_sequence.size() - creative_in_a_row) && i >= 0); i--) {

					// This is an int compared with an unboxed Integer, so the comparison is by
					// value.
					if (last_sequence == creative_sequence.get(i)) {

						same_creatives_in_a_row++;

					} else {

						break;

					}

				}

				for (int i: avoid_creative_list) {

					if (i == last_sequence) {

						last_sequence_inside_avoid_list = true;
						break;

					}

				}

				if (same_creatives_in_a_row >= creative_in_a_row) {

					if (!last_sequence_inside_avoid_list) {

						avoid_creative_list.add(creative_sequence.get(creative_sequence.size() - 1));

					}

				}

			}

		} catch(Exception e) {

			// Any exception drops creative capping for this request only.
			avoid_creative_list = new ArrayList<Integer>();

		}

		if (avoid_creative_list.size() != 0) {

			// For example, ids 8 and 9 give "&ad_creative_ids=8;9;".
			String creative_list_to_send = "&ad_creative_ids=";

			for (int i: avoid_creative_list) {

				creative_list_to_send += String.valueOf(i) + ";";

			}

			return creative_list_to_send;

		} else {

			return "";

		}
	}

	/**
	 * Obter jogos que atendem os requisitos de capping e preparar a lista para adicionar na requisicao
	 * - Se nao existe nenhum, retorna "" (vazio)
	 * 
     * @param _type
	 * 			  tipo de criativo, _type = 1 (static), _type = 2 (video), _type = 3 (video_interstitial), _type = 4 (panel)
	 * 
	 * @return String formatada para adicionar na requisicao de anuncios
	 * 
	 */
	public static String getGameList(int _type) {

		if (game_capping_enabled == false || (game_sequence.size() < 1)) {

			return "";

		}

		ArrayList<String> avoid_game_list = new ArrayList<String>();

		try {

			if (max_game_per_session_capping_enabled) {

				// Same rules as for campaigns, with max_game_loads defaulting to 3 instead of 2.
				if (games_capped_by_ad_type) {

					switch(_type) {

						case AdLoader.AD_TYPE_STATIC: {

							for (GameData gameData: game_list) {

								if (gameData.loaded_as_static >= max_game_loads) {

									avoid_game_list.add(gameData.bundle_id);

								}

							}

							break;

						}
						case AdLoader.AD_TYPE_VIDEO: {

							for (GameData gameData: game_list) {

								if (gameData.loaded_as_video >= max_game_loads) {

									avoid_game_list.add(gameData.bundle_id);

								}

							}

							break;

						}
						case AdLoader.AD_TYPE_VIDEO_INTERSTITIAL: {

							for (GameData gameData: game_list) {

								if (gameData.loaded_as_video_interstitial >= max_game_loads) {

									avoid_game_list.add(gameData.bundle_id);

								}

							}

							break;

						}
						case AdLoader.AD_TYPE_PANEL: {

							for (GameData gameData: game_list) {

								if (gameData.loaded_as_panel >= max_game_loads) {

									avoid_game_list.add(gameData.bundle_id);

								}

							}

							break;

						}

					}

				}

				else {

					// Limite de carregamentos pelo tipo de anuncio nao esta selecionado, utilizar limite padrao limitando apenas a quantidade de carregamentos de um mesmo Game na sessao

					for (GameData gameData: game_list) {

						if (gameData.times_loaded >= max_game_loads) {

							avoid_game_list.add(gameData.bundle_id);

						}

					}

				}

			}

			if (game_in_a_row_capping_enabled) {

				// O limite de carregamentos do mesmo jogo na sequencia esta ativado
				String 	last_sequence = game_sequence.get(game_sequence.size() - 1);

				int     same_games_in_a_row = 0;
				boolean last_sequence_inside_avoid_list =  false;

				for (int i = (game_sequence.size() - 1); (i >= (game_sequence.size() - games_in_a_row) && i >= 0); i--) {

					// Bundle ids are strings, so equals is required here.
					if (last_sequence.equals(game_sequence.get(i))) {

						same_games_in_a_row++;

					} else {

						break;

					}

				}

				for (String s: avoid_game_list) {

					if (last_sequence.equals(s)) {

						last_sequence_inside_avoid_list = true;

						break;

					}

				}

				if (same_games_in_a_row >= games_in_a_row) {

					if (!last_sequence_inside_avoid_list) {

						avoid_game_list.add(game_sequence.get(game_sequence.size() - 1));

					}

				}

			}

		} catch(Exception e) {

			// A null bundle id in the sequence throws above and lands here, clearing the list.
			avoid_game_list = new ArrayList<String>();

		}

		if (avoid_game_list.size() != 0) {

			// Unlike campaigns and creatives, no parameter name is prepended. Bundles a and b give
			// ";a;b;", with a separator at both ends.
			String game_list_to_send = ";";

			for (String s: avoid_game_list) {

				game_list_to_send += s;
				game_list_to_send += ";";

			}

			return game_list_to_send;

		} else {

			return "";

		}

	}

	// as listas de capping nunca sao limpas

}
