/*
 * Holds the people parsed once from the people asset at class initialization. It finds a person by
 * id and builds a contract entry for each person on the first request.
 */
package app.feedback.store;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.JsonUtil;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.PessoaPossuiContrato;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registro de pessoas
 */
public class PersonRegistry {

    private static List<Pessoa> people = new ArrayList<>(Arrays.asList(
            JsonUtil.fromJson(
                    AppFiles.readPeopleJson(App.getInstance().getBaseContext())
                    , Pessoa[].class))
    );

    private static List<PessoaPossuiContrato> personContracts = new ArrayList<>();

    /**
     * Linear scan that returns the first person whose id equals the argument, or null when none
     * matches. The agreement, applause and comment stores call this.
     */
    public static Pessoa findPerson(String id) {
        for (var p : people) {
            if (p.getId().equals(id)) {
                return p;
            }
        }

        return null;
    }

    public static List<Pessoa> getPeople() {
        return people;
    }

    public static List<PessoaPossuiContrato> getPersonContracts() {
        // Filled only on the first call and reused afterwards, so the entries reflect the people
        // list at that moment. Each entry is created with true.
        if (personContracts.isEmpty()) {
            for (var p : people) {
                personContracts.add(new PessoaPossuiContrato(p.getId(), true));
            }
        }

        return personContracts;
    }


}
