package com.teltario.service.yandex.client;

public interface YandexAuthListener {

	public void AucAuthComplete(String token);
	
	/** Called when authorization fails */
	public void AucAuthError(String result);
	
	/** Called when authorization is cancelled */
	public void AucAuthCancel();


}
