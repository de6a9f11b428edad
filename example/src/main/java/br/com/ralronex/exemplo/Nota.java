/*
 * JPA entity for one note: a text column and an id that the database assigns on insert.
 */
package br.com.ralronex.exemplo;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity
public class Nota {

    /**
     * With IDENTITY the id stays null until the row is inserted, so a saved Nota returned by the
     * repository carries the generated value.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String texto;
}
