/*
 * Declares no fields or methods, so an instance carries no data.
 */
package com.quanezo.cifraapp.models.mensajenuevo;

public class RespuestaMensajeEnviado {
}
