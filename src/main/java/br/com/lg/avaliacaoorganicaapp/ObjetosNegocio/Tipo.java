/*
 * Maps item kinds to fixed integer codes and back, using a lookup table that the static block
 * fills once when the enum loads.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import java.util.HashMap;
import java.util.Map;

public enum Tipo
{
    COMENTARIO(0), DEACORDO(1), APLAUSO(2), FEEDBACK(3), SOLICITACAOFEEDBACK(4), OCULTADO(5);

    private int value;

    private static Map map = new HashMap<>();

    Tipo(int value)
    {
        this.value = value;
    }

    /**
     * Returns null for a code with no constant, such as 6.
     */
    public static Tipo valueOf(int value)
    {
        return (Tipo) map.get(value);
    }

    public int getValue()
    {
        return value;
    }

    static
    {
        for (Tipo tipo : Tipo.values())
        {
            map.put(tipo.value, tipo);
        }
    }
}
