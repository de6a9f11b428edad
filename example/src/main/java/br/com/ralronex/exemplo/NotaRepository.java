/*
 * Spring Data JPA repository of Nota entities keyed by their Long id.
 */
package br.com.ralronex.exemplo;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NotaRepository extends JpaRepository<Nota, Long> {
}
